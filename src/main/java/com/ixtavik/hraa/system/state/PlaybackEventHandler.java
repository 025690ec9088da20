/*
 * Callback that returns false to veto an event before the state changes.
 */
package com.ixtavik.hraa.system.state;

public interface PlaybackEventHandler
{
	boolean allow(PlaybackEvent event, Object argument);
}
