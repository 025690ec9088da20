/*
 * Marks a type with the ModuleHub.Subject its results belong to; runtime retention keeps it
 * readable through reflection.
 */
package com.ixtavik.hraa.analysis.module;

import com.ixtavik.hraa.analysis.ModuleHub;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface SubjectAnnotation {
	public ModuleHub.Subject subject();
}
