/*
 * Pairs a module with the subject read from its class's SubjectAnnotation at construction; a
 * module class without that annotation gets a null subject.
 */
package com.ixtavik.hraa.analysis;

import com.ixtavik.hraa.analysis.module.Module;
import com.ixtavik.hraa.analysis.module.SubjectAnnotation;

public class ModuleBinding {
	private final ModuleHub.Subject subject;
	private final Module module;

	public ModuleBinding(Module m) {
		this.module = m;

		Class<? extends Module> aClass = m.getClass();
		SubjectAnnotation annotation = aClass.getAnnotation(SubjectAnnotation.class);
		subject = (annotation != null) ? annotation.subject() : null;
	}

	public ModuleHub.Subject getSubject() {
		return subject;
	}

	public Module getModule() {
		return module;
	}

	/**
	 * Equality follows the wrapped module: a bare Module argument is compared to it directly,
	 * another binding by its module, and anything else is unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Module)
			return module.equals(obj);
		else if (obj instanceof ModuleBinding)
			return module.equals(((ModuleBinding) obj).module);

		return false;
	}
}
