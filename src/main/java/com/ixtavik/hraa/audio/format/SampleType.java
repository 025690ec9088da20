/*
 * Whether samples are integers or floats, with NONE for neither.
 */
package com.ixtavik.hraa.audio.format;

public enum SampleType {
	INT,
	FLOAT,
	NONE
}
