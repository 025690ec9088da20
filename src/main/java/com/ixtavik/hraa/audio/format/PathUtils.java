/*
 * Returns text after the last period, or null if absent or leading.
 */
package com.ixtavik.hraa.audio.format;

public class PathUtils {
	public static String getFileExtension(String name) {
		int periodAt = name.lastIndexOf('.');

		// "a.flac" gives "flac", while ".wav" and "wav" give null.
		return periodAt > 0 ? name.substring(periodAt + 1) : null;
	}
}
