/*
 * Marker type whose only kind is FINISH; instances hold no fields.
 */
package com.bravirio.de.events;

public class FinishMarker {
	public enum FinishMarkerKind {

		FINISH;

	}

	public FinishMarker(FinishMarkerKind f) {
	}
}
