/*
 * Event that carries why a finish happened: a SIP call, dial-in call preparation, or a missing
 * permission.
 */
package com.bravirio.de.events;

public class FinishReasonEvent {
    public final Reason reason;

    public FinishReasonEvent(Reason reason) {
        this.reason = reason;
    }

    public enum Reason {
        FINISH_SIP_CALL, FINISH_PREPARE_DIALIN_CALL, FINISH_MISSING_PERMISSION
    }
}
