package com.ixtavik.hraa.audio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An annotation for declaring one to many file extensions.
 * Used to identify the file format a reader class reads from.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface FileExtensions {

    /**
     * The extensions of every registered reader, the files a drop accepts.
     */
    String[] SUPPORTED_EXTENSIONS = {"aif", "aiff", "m4a", "wav"};

    String[] extensions();
}
