/*
 * Event carrying either an OK or a NOK outcome in its final field.
 */
package com.bravirio.de.events;

public class ResultEvent {
	public final Outcome outcome;

	public ResultEvent(Outcome a) {
		this.outcome = a;
	}

	public enum Outcome {

		OK, NOK

	}
}
