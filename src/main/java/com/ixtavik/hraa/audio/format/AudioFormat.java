/*
 * Lists audio formats, each pairing a file extension with its encoding family; the live inputs and
 * NONE carry an empty extension.
 */
package com.ixtavik.hraa.audio.format;

public enum AudioFormat {
	/**
	 * ALAC and AAC share m4a, as WAV and BWF share wav, so an extension alone cannot identify one
	 * format.
	 */
	ALAC("m4a", AudioEncoding.PCM),
	AAC("m4a", AudioEncoding.PCM),
	WAV("wav", AudioEncoding.PCM),
	BWF("wav", AudioEncoding.PCM),
	FLAC("flac", AudioEncoding.PCM),
	DSF("dsf", AudioEncoding.DSD),
	DFF("dff", AudioEncoding.DSD),
	MP3("mp3", AudioEncoding.PCM),
	AIFF("aif", AudioEncoding.PCM),
	AUDIO_IN("", AudioEncoding.PCM),
	TCP_IN("", AudioEncoding.PCM),
	NONE("", AudioEncoding.NONE);

	private final String extension;
	private final AudioEncoding encoding;

	AudioFormat(String extension, AudioEncoding encoding) {
		this.extension = extension;
		this.encoding = encoding;
	}

	public AudioEncoding getEncoding() {
		return encoding;
	}

	public String getValue() {
		return extension;
	}
}
