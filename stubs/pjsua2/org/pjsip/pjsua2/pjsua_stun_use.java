/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public enum pjsua_stun_use {
  PJSUA_STUN_USE_DISABLED(1);

  private final int value;

  pjsua_stun_use(int value) {
    this.value = value;
  }

  public int swigValue() {
    return value;
  }
}
