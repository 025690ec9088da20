/*
 * Callback that receives a module's computed value together with its subject.
 */
package com.ixtavik.hraa.analysis;

public interface Listener<V> {
	public void onResult(V m, ModuleHub.Subject subject);
}
