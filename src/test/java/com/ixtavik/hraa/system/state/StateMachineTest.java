/*
 * Drives the singleton StateMachine from NO_FILE. An event missing from the current state's table
 * leaves the state alone, LOAD moves it to STOPPED, and an allowed event is dropped when a
 * listener for it returns false.
 */
package com.ixtavik.hraa.system.state;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StateMachineTest {

	@Test
	void onlyAllowedAndAcceptedEventsChangeTheState() {
		StateMachine machine = StateMachine.getInstance();
		assertEquals(PlaybackState.NO_FILE, machine.getCurrentState());

		// not in the table for NO_FILE
		machine.fire(PlaybackEvent.ANALYZE_REALTIME);
		assertEquals(PlaybackState.NO_FILE, machine.getCurrentState());

		machine.fire(PlaybackEvent.LOAD);
		assertEquals(PlaybackState.STOPPED, machine.getCurrentState());

		// allowed by the table, refused by a handler
		machine.addEventListener((event, argument) -> false, PlaybackEvent.ANALYZE_FAST);
		machine.fire(PlaybackEvent.ANALYZE_FAST);
		assertEquals(PlaybackState.STOPPED, machine.getCurrentState());
	}
}
