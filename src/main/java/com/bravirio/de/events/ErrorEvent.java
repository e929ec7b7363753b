/*
 * Event naming an error kind, such as a network, server or certificate problem, in its kind field.
 */
package com.bravirio.de.events;

public class ErrorEvent {
	public final Kind kind;
	
	public ErrorEvent(Kind k, String errorMessage) {
		this.kind = k;
	}
	
	public enum Kind {
	    NETWORK_CONNECTION, NETWORK_CONNECTION_HOTEL, SERVER_PROBLEM, CERT_PROBLEM, NO_HTTP_ERROR_CODE
	}
}
