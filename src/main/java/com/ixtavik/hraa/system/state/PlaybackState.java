/*
 * Playback states, each holding its own listeners; StateMachine notifies only the listeners of the
 * state it has just entered, passing that state.
 */
package com.ixtavik.hraa.system.state;

import java.util.ArrayList;

public enum PlaybackState
{
	// when adding or changing any state: also update state transition table
	// in StateMachine

	NO_FILE, ANALYZING_REALTIME, ANALYZING_FAST, STOPPED, PAUSED;

	private ArrayList<PlaybackStateListener> listeners;

	private PlaybackState()
	{
		listeners = new ArrayList<>();
	}

	void addListener(PlaybackStateListener listener)
	{
		// A listener already registered for this state is not added twice, so it is notified once
		// per entry.
		if (listeners != null && !listeners.contains(listener))
		{
			listeners.add(listener);
		}
	}

	void removeListener(PlaybackStateListener listener)
	{
		if (listeners != null)
		{
			listeners.remove(listener);
		}
	}

	void notifyListeners(PlaybackState newState)
	{
		if (listeners != null)
		{
			for (PlaybackStateListener listener : listeners)
			{
				listener.onStateChanged(newState);
			}
		}
	}
}
