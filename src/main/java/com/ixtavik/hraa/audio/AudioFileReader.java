/*
 * Declares a reader that produces a new reader bound to a file path.
 */
package com.ixtavik.hraa.audio;

public interface AudioFileReader extends AudioReader {

    AudioFileReader open(String filePath) throws Exception;
}
