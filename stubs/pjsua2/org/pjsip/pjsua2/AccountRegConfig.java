/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public class AccountRegConfig {
  String registrarUri = "";
  /** pjsua's default registration interval in seconds. */
  final int timeoutSec = 300;

  public void setRegistrarUri(String registrarUri) {
    this.registrarUri = registrarUri;
  }
}
