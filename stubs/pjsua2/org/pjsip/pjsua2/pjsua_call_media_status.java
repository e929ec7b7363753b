/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public enum pjsua_call_media_status {
  PJSUA_CALL_MEDIA_ACTIVE(1),
  PJSUA_CALL_MEDIA_REMOTE_HOLD(3);

  private final int value;

  pjsua_call_media_status(int value) {
    this.value = value;
  }

  public int swigValue() {
    return value;
  }
}
