/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public class AccountCallConfig {
  private pjsua_100rel_use prackUse;
  private long timerSessExpiresSec = 1800;

  public void setPrackUse(pjsua_100rel_use prackUse) {
    this.prackUse = prackUse;
  }

  public void setTimerSessExpiresSec(long timerSessExpiresSec) {
    this.timerSessExpiresSec = timerSessExpiresSec;
  }
}
