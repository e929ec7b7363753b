/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public class UaConfig {
  private String userAgent;
  long maxCalls = 4;
  private boolean mainThreadOnly;

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public void setMaxCalls(long maxCalls) {
    this.maxCalls = maxCalls;
  }

  public void setMainThreadOnly(boolean mainThreadOnly) {
    this.mainThreadOnly = mainThreadOnly;
  }
}
