/*
 * Each event names the state it leads to and holds handlers that vote on it; StateMachine
 * registers handlers here and dispatches before changing state.
 */
package com.ixtavik.hraa.system.state;

import java.util.ArrayList;

public enum PlaybackEvent
{
	// when adding or changing any event: also update state transition table
	// in StateMachine!

	LOAD(PlaybackState.STOPPED),
	UNLOAD(PlaybackState.NO_FILE), STOP(PlaybackState.STOPPED), PAUSE(PlaybackState.PAUSED),
	ENDOFTRACK(PlaybackState.STOPPED), ANALYZE_FAST(PlaybackState.ANALYZING_FAST),
	ANALYZE_REALTIME(PlaybackState.ANALYZING_REALTIME);

	private final PlaybackState targetState;
	private final ArrayList<PlaybackEventHandler> listeners;

	PlaybackEvent(PlaybackState targetState)
	{
		this.targetState = targetState;
		listeners = new ArrayList<>();
	}

	public PlaybackState getTargetState()
	{
		return targetState;
	}

	void addListener(PlaybackEventHandler listener)
	{
		if (listeners != null && !listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	/**
	 * Asks handlers in registration order; once one refuses, the && short-circuits so later
	 * handlers are not called, and with no handlers the event is approved.
	 */
	boolean dispatch(PlaybackEvent event, Object argument)
	{
		boolean success = true;

		if (listeners != null)
		{
			for (PlaybackEventHandler listener : listeners)
			{
				success = success && listener.allow(event, argument);
			}
		}

		return success;
	}
}
