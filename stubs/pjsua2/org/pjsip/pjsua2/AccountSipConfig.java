/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public class AccountSipConfig {
  private StringVector proxies = new StringVector();
  private final AuthCredInfoVector authCreds = new AuthCredInfoVector();

  public void setProxies(StringVector proxies) {
    this.proxies = proxies;
  }

  public AuthCredInfoVector getAuthCreds() {
    return authCreds;
  }
}
