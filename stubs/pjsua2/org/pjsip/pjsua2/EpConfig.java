/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public class EpConfig {
  private final LogConfig logConfig = new LogConfig();
  private final UaConfig uaConfig = new UaConfig();
  private final MediaConfig medConfig = new MediaConfig();

  public LogConfig getLogConfig() {
    return logConfig;
  }

  public UaConfig getUaConfig() {
    return uaConfig;
  }

  public MediaConfig getMedConfig() {
    return medConfig;
  }
}
