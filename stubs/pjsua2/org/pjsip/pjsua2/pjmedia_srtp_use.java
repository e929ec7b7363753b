/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public enum pjmedia_srtp_use {
  PJMEDIA_SRTP_DISABLED(0);

  private final int value;

  pjmedia_srtp_use(int value) {
    this.value = value;
  }

  public int swigValue() {
    return value;
  }
}
