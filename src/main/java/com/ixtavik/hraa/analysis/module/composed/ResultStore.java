/*
 * Maps each subject to one untyped result; storing again under that subject replaces it, and an
 * absent subject reads as null.
 */
package com.ixtavik.hraa.analysis.module.composed;

import com.ixtavik.hraa.analysis.ModuleHub;

import java.util.HashMap;

public class ResultStore {

	private HashMap<ModuleHub.Subject, Object> results;

	public ResultStore() {
		results = new HashMap<>();
	}


	/**
	 * Callable only from within this package.
	 */
	void putResult(ModuleHub.Subject subject, Object mo) {
		results.put(subject, mo);
	}


	public Object getResult(ModuleHub.Subject subject) {
		return results.get(subject);
	}
}
