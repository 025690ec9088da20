/*
 * Process-wide singleton holding the current sample model, the current metadata and pending
 * metadata, each guarded by its own lock so writing one never waits on another. Getters return
 * newly built objects made from the stored values rather than the stored references.
 */
package com.ixtavik.hraa.analysis.module;

import com.ixtavik.hraa.audio.AudioInfo;
import com.ixtavik.hraa.audio.AudioInfoData;
import com.ixtavik.hraa.audio.sample.Model;
import com.ixtavik.hraa.audio.format.AudioFormat;
import com.ixtavik.hraa.audio.format.BitDepth;
import com.ixtavik.hraa.audio.format.SampleType;

public class SharedState {
	private static final Object SAMPLE_LOCK = new Object();
	private static final Object META_LOCK = new Object();
	private static final Object PENDING_META_LOCK = new Object();

	/**
	 * volatile is required for the double-checked locking below, so other threads never see a
	 * partly constructed instance.
	 */
	private static volatile SharedState instance = null;

	/**
	 * Placeholder metadata returned until setMetaInformation is first called.
	 */
	private AudioInfo metaInformation = new AudioInfoData(96000, BitDepth.BIT_24, 0, 0, SampleType.NONE, 0, 0L, "No Track", 0, AudioFormat.WAV);

	private AudioInfo pendingMetaInformation;

	private Model sampleModel = null;

	private SharedState() {
	}

	/**
	 * The lock is only taken while the instance is still null; the second check stops two racing
	 * threads from both creating one.
	 */
	public static SharedState getInstance() {
		if (instance == null)
			synchronized (SharedState.class) {
				if (instance == null)
					instance = new SharedState();
			}

		return instance;
	}

	/**
	 * Returns null if null was stored; otherwise a new AudioInfoData built under the lock.
	 */
	public AudioInfo getMetaInformation() {
		AudioInfoData metaInformationCopy = null;
		synchronized (META_LOCK) {
			if (metaInformation != null)
				metaInformationCopy = new AudioInfoData(metaInformation);
		}

		return metaInformationCopy;
	}

	public void setMetaInformation(AudioInfo metaInformation) {
		synchronized (META_LOCK) {
			this.metaInformation = metaInformation;
		}
	}

	public void setPendingMetaInformation(AudioInfo metaInformation) {
		synchronized (PENDING_META_LOCK) {
			this.pendingMetaInformation = metaInformation;
		}
	}

	/**
	 * Precondition: a model must have been set, since sampleModel is dereferenced directly.
	 */
	public Model getSampleModel() {
		synchronized (SAMPLE_LOCK) {
			return new Model(sampleModel.getLeftSamples(), sampleModel.getRightSamples(), sampleModel.getSampleCount());
		}
	}

	public void setSampleModel(Model sampleModel) {
		synchronized (SAMPLE_LOCK) {
			this.sampleModel = sampleModel;
		}
	}

}
