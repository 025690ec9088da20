package com.ixtavik.hraa.system;

/**
 * Told when a file or an input was opened.
 */
public interface FileOpenListener {
	void onFileOpened(String filePath);
}
