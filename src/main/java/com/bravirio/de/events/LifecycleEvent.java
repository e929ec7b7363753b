/*
 * Event carrying one lifecycle stage, from CREATE through DESTROY, in a final field.
 */
package com.bravirio.de.events;

public class LifecycleEvent {
	public final Stage stage;

	public LifecycleEvent(Stage s) {
		this.stage = s;
	}

	public enum Stage {
		CREATE, START, RESUME, PAUSE, STOP, USER_LEAVE_HINT, DESTROY
	}
}
