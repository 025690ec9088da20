package com.ixtavik.hraa.system.activation;

import com.ixtavik.hraa.system.activation.support.ActivationStatus;

/**
 * Holds the licence state. This edition has no activation: it stays FREE.
 */
public class ActivationManager {

	private static final ActivationManager instance = new ActivationManager();

	private ActivationManager() {
	}

	public static ActivationManager getInstance() {
		return instance;
	}

	public ActivationStatus getState() {
		return ActivationStatus.FREE;
	}
}
