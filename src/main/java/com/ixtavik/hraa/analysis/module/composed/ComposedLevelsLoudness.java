/*
 * Ties a composed module to the Composed_LevelsLoudness subject through its class annotation,
 * which ModuleBinding reads; the given modules go straight to ComposedModule.
 */
package com.ixtavik.hraa.analysis.module.composed;

import com.ixtavik.hraa.analysis.ModuleHub;
import com.ixtavik.hraa.analysis.module.Module;
import com.ixtavik.hraa.analysis.module.SubjectAnnotation;

@SubjectAnnotation(subject = ModuleHub.Subject.Composed_LevelsLoudness)
public class ComposedLevelsLoudness extends ComposedModule {
	public ComposedLevelsLoudness(Module... modules) {
		super(modules);
	}
}
