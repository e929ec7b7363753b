/*
 * Signal type whose only kind is FINISH; instances hold no fields.
 */
package com.bravirio.de.events;

public class FinishSignal {
	public enum FinishSignalKind {

		FINISH;

	}

	public FinishSignal(FinishSignalKind f) {
	}
}
