/*
 * Runtime-visible marker on chunk classes that ties each class to a chunk id, with per-type flags
 * for attribute parsing and a length cap.
 */
package com.ixtavik.hraa.chunk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for class reference mapping chunk ids.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ChunkType {

    String id();
    boolean parseAttributes() default true;
    long maxLength() default Long.MAX_VALUE;
}
