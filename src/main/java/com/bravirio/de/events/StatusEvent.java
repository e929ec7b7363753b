/*
 * Event built from a pjsua2 SIP status code, a text and an int flag; it declares no fields.
 */
package com.bravirio.de.events;

import org.pjsip.pjsua2.pjsip_status_code;

public class StatusEvent {

	public StatusEvent(pjsip_status_code pjsw, String statusText, int flag) {

	}

}
