/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public enum pjsip_status_code {
  PJSIP_SC_TRYING(100),
  PJSIP_SC_RINGING(180),
  PJSIP_SC_OK(200),
  PJSIP_SC_UNAUTHORIZED(401),
  PJSIP_SC_PAYMENT_REQUIRED(402),
  PJSIP_SC_FORBIDDEN(403),
  PJSIP_SC_NOT_FOUND(404),
  PJSIP_SC_REQUEST_TIMEOUT(408),
  PJSIP_SC_TEMPORARILY_UNAVAILABLE(480),
  PJSIP_SC_INTERNAL_SERVER_ERROR(500),
  PJSIP_SC_BAD_GATEWAY(502),
  PJSIP_SC_SERVICE_UNAVAILABLE(503),
  PJSIP_SC_SERVER_TIMEOUT(504),
  PJSIP_SC_DECLINE(603);

  private final int value;

  pjsip_status_code(int value) {
    this.value = value;
  }

  public int swigValue() {
    return value;
  }
}
