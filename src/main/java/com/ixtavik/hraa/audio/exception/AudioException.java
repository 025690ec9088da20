package com.ixtavik.hraa.audio.exception;

/**
 * An audio source that cannot be opened.
 */
public class AudioException extends Exception {

    private static final long serialVersionUID = 1L;

    public AudioException(String message) {
        super(message);
    }
}
