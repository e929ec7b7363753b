/*
 * Event carrying a single boolean, exposed as the final enabled field.
 */
package com.bravirio.de.events;

public class FlagEvent {
	public final boolean enabled;

	public FlagEvent(boolean b) {
		this.enabled = b;
	}
}
