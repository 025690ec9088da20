/*
 * Callback run after the state machine enters a state this listener registered for.
 */
package com.ixtavik.hraa.system.state;

public interface PlaybackStateListener
{
	void onStateChanged(PlaybackState newState);
}
