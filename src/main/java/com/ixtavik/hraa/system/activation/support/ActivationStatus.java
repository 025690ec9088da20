package com.ixtavik.hraa.system.activation.support;

/**
 * The licence state of the program.
 */
public enum ActivationStatus {
	FREE,
	ACTIVATED
}
