/*
 * Detects macOS from os.name, ignoring case; an unset property gives false.
 */
package com.ixtavik.hraa.system.activation.support;

public class OsUtils {

	public static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}
}
