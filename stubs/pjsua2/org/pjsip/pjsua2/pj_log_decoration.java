/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public enum pj_log_decoration {
  PJ_LOG_HAS_NEWLINE(128),
  PJ_LOG_HAS_CR(256);

  private final int value;

  pj_log_decoration(int value) {
    this.value = value;
  }

  public int swigValue() {
    return value;
  }
}
