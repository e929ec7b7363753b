package com.bravirio.de.events;

/**
 * Posted when a credit request has finished; it carries no data.
 */
public class LoadCreditEvent {

	public enum Status {
		FINISH;
	}

	public LoadCreditEvent(Status status) {
	}
}
