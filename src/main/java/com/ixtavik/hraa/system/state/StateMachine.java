/*
 * Single shared state machine that starts in NO_FILE and moves between playback states through
 * events. A table maps each state to the events it accepts; fireEvent checks that table, then lets
 * the event's handlers veto, and only if all approve sets the new state and notifies that state's
 * listeners. Listeners are registered through this class but stored on the enum constants.
 */
package com.ixtavik.hraa.system.state;

import java.util.EnumSet;
import java.util.HashMap;

public class StateMachine
{
	private static StateMachine instance = new StateMachine();

	/**
	 * Holds an entry for every state, so isAllowed always finds a set; an event missing from a
	 * state's set, such as STOP while NO_FILE, is silently ignored by fireEvent.
	 */
	private final HashMap<PlaybackState, EnumSet<PlaybackEvent>> transitionTable;
	private PlaybackState currentState;

	private StateMachine()
	{
		transitionTable = new HashMap<>();

		transitionTable.put(PlaybackState.NO_FILE, EnumSet.of(PlaybackEvent.LOAD));

		transitionTable.put(PlaybackState.STOPPED,
				EnumSet.of(PlaybackEvent.LOAD, PlaybackEvent.UNLOAD, PlaybackEvent.ANALYZE_FAST,
						PlaybackEvent.ANALYZE_REALTIME));

		transitionTable.put(PlaybackState.ANALYZING_FAST,
				EnumSet.of(PlaybackEvent.LOAD, PlaybackEvent.ANALYZE_REALTIME,
						PlaybackEvent.PAUSE, PlaybackEvent.STOP, PlaybackEvent.UNLOAD,
						PlaybackEvent.ENDOFTRACK));

		transitionTable.put(PlaybackState.ANALYZING_REALTIME,
				EnumSet.of(PlaybackEvent.LOAD, PlaybackEvent.ANALYZE_FAST, PlaybackEvent.PAUSE,
						PlaybackEvent.STOP, PlaybackEvent.UNLOAD, PlaybackEvent.ENDOFTRACK));

		transitionTable.put(PlaybackState.PAUSED,
				EnumSet.of(PlaybackEvent.LOAD, PlaybackEvent.ANALYZE_FAST,
						PlaybackEvent.ANALYZE_REALTIME, PlaybackEvent.STOP, PlaybackEvent.UNLOAD,
						PlaybackEvent.ENDOFTRACK));

		currentState = PlaybackState.NO_FILE;
	}

	public static StateMachine getInstance()
	{
		return instance;
	}

	public void addEventListener(PlaybackEventHandler listener, PlaybackEvent... events)
	{
		for (PlaybackEvent event : events)
		{
			event.addListener(listener);
		}
	}

	public void addStateListener(PlaybackStateListener listener, PlaybackState... states)
	{
		for (PlaybackState state : states)
		{
			state.addListener(listener);
		}
	}

	public void removeStateListener(PlaybackStateListener listener, PlaybackState... states)
	{
		for (PlaybackState state : states)
		{
			state.removeListener(listener);
		}
	}

	public void fire(PlaybackEvent event)
	{
		fireEvent(event, null);
	}

	public void fireEvent(PlaybackEvent event, Object argument)
	{
		if (isAllowed(event))
		{
			if (event.dispatch(event, argument))
			{
				// An event may target the current state, e.g. LOAD while STOPPED, which still
				// notifies STOPPED listeners again.
				currentState = event.getTargetState();
				currentState.notifyListeners(currentState);
			}
		}
	}

	public boolean isAllowed(PlaybackEvent event)
	{
		boolean isAllowed = true;

		EnumSet<PlaybackEvent> eventList = transitionTable.get(currentState);

		if (!eventList.contains(event))
		{
			isAllowed = false;
		}

		return isAllowed;
	}

	public PlaybackState getCurrentState()
	{
		return currentState;
	}
}
