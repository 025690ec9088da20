/*
 * A Callable whose work is declared in compute, which may throw.
 */
package com.ixtavik.hraa.analysis.module;

import java.util.concurrent.Callable;

public interface Module<V> extends Callable<V> {

	public V compute() throws Exception;

}
