/*
 * Request type whose only kind is FINISH; instances hold no fields.
 */
package com.bravirio.de.events;

public class FinishRequest {
	public enum FinishRequestKind {
		FINISH;
	}

	public FinishRequest(FinishRequestKind f) {
	}
}
