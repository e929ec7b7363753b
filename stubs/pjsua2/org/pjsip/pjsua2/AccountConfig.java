/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

/**
 * Holds the ID URI that Account.create parses and one nested config per area; each getter returns
 * the same instance, so edits made through it stay.
 */
public class AccountConfig {
  String idUri = "";
  private final AccountRegConfig regConfig = new AccountRegConfig();
  private final AccountSipConfig sipConfig = new AccountSipConfig();
  private final AccountNatConfig natConfig = new AccountNatConfig();
  private final AccountMediaConfig mediaConfig = new AccountMediaConfig();
  private final AccountCallConfig callConfig = new AccountCallConfig();
  private final AccountMwiConfig mwiConfig = new AccountMwiConfig();
  private final AccountVideoConfig videoConfig = new AccountVideoConfig();

  public void setIdUri(String idUri) {
    this.idUri = idUri;
  }

  public AccountRegConfig getRegConfig() {
    return regConfig;
  }

  public AccountSipConfig getSipConfig() {
    return sipConfig;
  }

  public AccountNatConfig getNatConfig() {
    return natConfig;
  }

  public AccountMediaConfig getMediaConfig() {
    return mediaConfig;
  }

  public AccountCallConfig getCallConfig() {
    return callConfig;
  }

  public AccountMwiConfig getMwiConfig() {
    return mwiConfig;
  }

  public AccountVideoConfig getVideoConfig() {
    return videoConfig;
  }
}
