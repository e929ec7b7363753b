/*
 * Event type whose only kind is FINISH; instances hold no fields.
 */
package com.bravirio.de.events;

public class FinishEvent {
	public enum FinishKind {

		FINISH;

	}

	public FinishEvent(FinishKind f) {
	}
}
