/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public enum pjsip_transport_type_e {
  PJSIP_TRANSPORT_TLS(3);

  private final int value;

  pjsip_transport_type_e(int value) {
    this.value = value;
  }

  public int swigValue() {
    return value;
  }
}
