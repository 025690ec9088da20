/*
 * Single-method callback that receives the file to write to when a save is requested.
 */
package com.ixtavik.hraa.gui.export;

import java.io.File;

public interface FileSaveCallback {
	
	public void saveTo(File path);

}
