/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public class AccountMediaConfig {
  private boolean lockCodecEnabled = true;
  private pjmedia_srtp_use srtpUse;
  private pjsua_ipv6_use ipv6Use;

  public void setLockCodecEnabled(boolean lockCodecEnabled) {
    this.lockCodecEnabled = lockCodecEnabled;
  }

  public void setSrtpUse(pjmedia_srtp_use srtpUse) {
    this.srtpUse = srtpUse;
  }

  public void setIpv6Use(pjsua_ipv6_use ipv6Use) {
    this.ipv6Use = ipv6Use;
  }
}
