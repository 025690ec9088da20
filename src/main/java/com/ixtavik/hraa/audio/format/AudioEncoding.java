/*
 * Coarse encoding families for audio formats, with NONE for none.
 */
package com.ixtavik.hraa.audio.format;

public enum AudioEncoding {
	PCM,
	DSD,
	NONE;

}
