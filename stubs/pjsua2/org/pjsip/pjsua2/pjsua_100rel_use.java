/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public enum pjsua_100rel_use {
  PJSUA_100REL_OPTIONAL(2);

  private final int value;

  pjsua_100rel_use(int value) {
    this.value = value;
  }

  public int swigValue() {
    return value;
  }
}
