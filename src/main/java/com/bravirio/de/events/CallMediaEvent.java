package com.bravirio.de.events;

import org.pjsip.pjsua2.CallMediaInfo;

/**
 * This class holds the media info of a call
 * 
 */
public class CallMediaEvent {
	/**
	 * Public and not final, so any holder of the event may swap it.
	 */
	public CallMediaInfo mediaInfo;

	public CallMediaEvent(CallMediaInfo mi) {
		this.mediaInfo = mi;
	}
}
