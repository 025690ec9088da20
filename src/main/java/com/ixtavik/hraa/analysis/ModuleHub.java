/*
 * Runs every registered analysis module at the same time on a cached thread pool and hands each
 * non-null result to the listeners registered for that module's subject. Audio input (samples,
 * current and pending metadata) is passed through to the process-wide SharedState singleton, where
 * modules can read it. run() submits all modules, then keeps checking their futures, notifying
 * listeners as each one finishes. A failed module is logged and marked inactive so the loop still
 * ends.
 */
package com.ixtavik.hraa.analysis;

import com.ixtavik.hraa.audio.AudioInfo;
import com.ixtavik.hraa.audio.sample.Model;
import com.ixtavik.hraa.analysis.module.Module;
import com.ixtavik.hraa.analysis.module.SharedState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ModuleHub {

	private final SharedState sharedState;
	private final ArrayList<ModuleBinding> modules;
	private final HashMap<Subject, ArrayList<Listener>> listenersBySubject;
	private final ArrayList<TaskEntry> tasks = new ArrayList<>(0);
	private final ExecutorService executor;

	public ModuleHub() {
		this.sharedState = SharedState.getInstance();
		modules = new ArrayList<>(0);
		// A cached pool creates threads as needed, so every module submitted by run() can start at
		// once.
		executor = Executors.newCachedThreadPool();
		listenersBySubject = new HashMap<>(0);

		// Pre-filling one empty list per Subject means listenersFor never returns null for a
		// declared subject.
		for (Subject subject : Subject.values())
			listenersBySubject.put(subject, new ArrayList<>(0));
	}

	public synchronized void setSampleModel(Model m) {
		sharedState.setSampleModel(m);
	}

	public synchronized void setMetaInformation(AudioInfo mI) {
		sharedState.setMetaInformation(mI);
	}
	public synchronized void setPendingMetaInformation(AudioInfo mI) {
		sharedState.setPendingMetaInformation(mI);
	}

	public void registerModule(Module<?> module) {
		modules.add(new ModuleBinding(module));
	}

	/**
	 * A listener already present for a subject is skipped (contains uses equals), so repeated
	 * registration never causes duplicate notifications; passing no subjects changes nothing.
	 */
	public void addListener(Listener<?> l, Subject... subjects) {
		for (Subject subject : subjects) {
			ArrayList<Listener> listeners = listenersFor(subject);
			if (!listeners.contains(l)) {
				listeners.add(l);
			}
		}
	}


	/**
	 * Blocks the caller until every module has delivered or failed; entries from the previous run
	 * are discarded first. Being synchronized, the setters on this hub wait while a run is in
	 * progress.
	 */
	public synchronized void run() {
		tasks.clear();

		for (ModuleBinding m : modules) {
			Future<Object> future = executor.submit(m.getModule());
			tasks.add(new TaskEntry(future, m.getSubject()));
		}

		// Poll until every submitted module has delivered its result or failed.
		while (hasPendingTasks(tasks)) {

			for (TaskEntry task : tasks) {
				// Checking isActive first delivers each finished future once, and isDone
				// guarantees the following get() returns without waiting.
				if (task.isActive() && task.getFuture().isDone()) {
					try {

						notifyListeners(task.getSubject(), task.getFuture().get());

						task.deactivate();

					} catch (InterruptedException | ExecutionException ex) {
						// The failed task must still be deactivated, or hasPendingTasks would stay
						// true forever; its listeners receive nothing.
						task.deactivate();
						Logger.getLogger(ModuleHub.class.getName()).log(Level.SEVERE, null, ex);
					}
				}
			}

		}

	}

	private boolean hasPendingTasks(ArrayList<TaskEntry> entries) {
		for (TaskEntry entry : entries)
			if (entry != null && entry.isActive())
				return true;

		return false;
	}

	/**
	 * Null results are dropped; listeners are called on the thread running run(), in registration
	 * order.
	 */
	private synchronized <V> void notifyListeners(Subject subject, V m) {
		if (m != null) {
			ArrayList<Listener> listeners = listenersFor(subject);
			for (Listener listener : listeners)
				listener.onResult(m, subject);
		}
	}

	private ArrayList<Listener> listenersFor(Subject subject) {
		return listenersBySubject.get(subject);
	}

	public enum Subject {
		Spectrum,
		Levels,
		Loudness,
		StereoMeter,
		Composed_LevelsLoudness
	}
}
