/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public enum pjmedia_type {
  PJMEDIA_TYPE_AUDIO(1);

  private final int value;

  pjmedia_type(int value) {
    this.value = value;
  }

  public int swigValue() {
    return value;
  }
}
