/*
 * Reads the file extensions a reader class declares through its FileExtensions annotation.
 */
package com.ixtavik.hraa.audio.format;

import com.ixtavik.hraa.audio.AudioFileReader;
import com.ixtavik.hraa.audio.FileExtensions;

public class CodecInfo {

	public CodecInfo() {
	}

	public static String[] getCodecNames(AudioFileReader audioCodec) {
		Class<? extends AudioFileReader> clazz = audioCodec.getClass();
		FileExtensions codec = clazz.getAnnotation(FileExtensions.class);
		// Returns null, not an empty array, when the reader's runtime class lacks the annotation.
		if (codec != null) {
			return codec.extensions();
		} else {
			return null;
		}
	}

}
