/*
 * Event type whose only kind is FINISH; instances hold no fields.
 */
package com.bravirio.de.events;

public class FinishAction {
	public enum FinishActionKind {

		FINISH;

	}

	public FinishAction(FinishActionKind f) {
	}
}
