/*
 * Runs a group of modules in parallel as a single module and collects their results into a
 * ResultStore keyed by each module's subject. compute() delegates to compose(), which submits
 * every bound module to this instance's own cached pool. It then polls the futures, stores each
 * completed result, and silently drops failed ones.
 */
package com.ixtavik.hraa.analysis.module.composed;

import com.ixtavik.hraa.analysis.ModuleBinding;
import com.ixtavik.hraa.analysis.TaskEntry;
import com.ixtavik.hraa.analysis.module.AbstractModule;
import com.ixtavik.hraa.analysis.module.Module;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ComposedModule extends AbstractModule {

	private ArrayList<ModuleBinding> moduleBindings;
	private ArrayList<TaskEntry> tasks;
	private ExecutorService executor = Executors.newCachedThreadPool();

	/**
	 * Modules are bound in argument order; with none given, compose() returns an empty store.
	 */
	public ComposedModule(Module... modules) {
		this.moduleBindings = new ArrayList<>();
		this.tasks = new ArrayList<>();
		for (Module m : modules) {
			moduleBindings.add(new ModuleBinding(m));
		}
	}

	/**
	 * Blocks until every sub-module is done; the returned store lacks the subjects whose modules
	 * failed.
	 */
	public ResultStore compose() throws Exception {

		ResultStore composedModel = new ResultStore();
		tasks.clear();

		for (ModuleBinding m : moduleBindings) {
			Future<Object> future = executor.submit(m.getModule());
			tasks.add(new TaskEntry(future, m.getSubject()));
		}

		// Poll until every sub-module has finished; failed ones are skipped.
		while (hasPendingTasks(tasks)) {

			for (TaskEntry task : tasks) {
				if (task.isActive() && task.getFuture().isDone()) {
					try {

						composedModel.putResult(task.getSubject(), task.getFuture().get());
						task.deactivate();
					} catch (InterruptedException | ExecutionException ex) {
						// Deactivating without storing lets the polling loop end even when a
						// sub-module throws.
						task.deactivate();
					}
				}
			}

		}
		return composedModel;
	}

	private boolean hasPendingTasks(ArrayList<TaskEntry> entries) {
		for (TaskEntry entry : entries)
			if (entry.isActive())
				return true;
		return false;
	}

	/**
	 * Returning the ResultStore lets a composed module be submitted and awaited like any other
	 * module.
	 */
	@Override
	public Object compute() throws Exception {
		return compose();
	}
}
