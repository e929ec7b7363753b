/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

/** The registrar's answer to a REGISTER: status code, reason phrase and granted expiration in seconds. */
public class OnRegStateParam {
  private final pjsip_status_code code;
  private final String reason;
  private final int expiration;

  OnRegStateParam(pjsip_status_code code, String reason, int expiration) {
    this.code = code;
    this.reason = reason;
    this.expiration = expiration;
  }

  public pjsip_status_code getCode() {
    return code;
  }

  public String getReason() {
    return reason;
  }

  public int getExpiration() {
    return expiration;
  }
}
