/*
 * Base module whose final call raises the running thread to maximum priority, then returns
 * compute; subclasses supply only compute.
 */
package com.ixtavik.hraa.analysis.module;

public abstract class AbstractModule<V> implements Module<V> {
	
	@Override
	public final V call() throws Exception {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		return compute();
	}

	public SharedState getSharedState() {
		return SharedState.getInstance();
	}
}
