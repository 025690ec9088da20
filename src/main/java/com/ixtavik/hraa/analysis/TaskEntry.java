/*
 * Pairs a submitted task's Future with its subject and an active flag that starts true; deactivate
 * clears the flag for good, since nothing sets it back.
 */
package com.ixtavik.hraa.analysis;

import java.util.concurrent.Future;

public class TaskEntry {
	private boolean active = true;
	private Future future;
	private ModuleHub.Subject subject;
	
	
	public TaskEntry(Future future, ModuleHub.Subject subject) {
		this.future = future;
		this.subject = subject;
	}
	
	
	public Future getFuture() {
		return future;
	}
	
	public ModuleHub.Subject getSubject() {
		return subject;
	}
	
	
	public boolean isActive() {
		return active;
	}
	
	public void deactivate() {
		active = false;
	}
}
