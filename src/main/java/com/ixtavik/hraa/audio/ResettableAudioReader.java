/*
 * Adds a reset step to the audio reader contract, returning a reader.
 */
package com.ixtavik.hraa.audio;

public interface ResettableAudioReader extends AudioReader {

    ResettableAudioReader reset() throws Exception;
}
