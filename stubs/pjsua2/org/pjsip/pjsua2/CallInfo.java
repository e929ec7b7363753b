/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

/** A snapshot of a call taken by Call.getInfo. */
public class CallInfo {
  private final pjsip_inv_state state;
  private final String stateText;
  private final pjsip_status_code lastStatusCode;
  private final CallMediaInfoVector media;
  private final TimeVal connectDuration;

  CallInfo(pjsip_inv_state state, String stateText, pjsip_status_code lastStatusCode,
      CallMediaInfoVector media, TimeVal connectDuration) {
    this.state = state;
    this.stateText = stateText;
    this.lastStatusCode = lastStatusCode;
    this.media = media;
    this.connectDuration = connectDuration;
  }

  public pjsip_inv_state getState() {
    return state;
  }

  public String getStateText() {
    return stateText;
  }

  public pjsip_status_code getLastStatusCode() {
    return lastStatusCode;
  }

  public CallMediaInfoVector getMedia() {
    return media;
  }

  public TimeVal getConnectDuration() {
    return connectDuration;
  }
}
