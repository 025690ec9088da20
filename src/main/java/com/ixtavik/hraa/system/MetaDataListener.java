package com.ixtavik.hraa.system;

import com.ixtavik.hraa.audio.AudioInfo;

/**
 * Told the format of an opened source: the PCM stream the modules get and the file's own.
 */
public interface MetaDataListener {
	void onMetaData(AudioInfo pcmMetaData, AudioInfo fileMetaData);
}
