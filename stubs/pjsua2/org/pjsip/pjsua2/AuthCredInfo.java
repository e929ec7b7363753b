/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

/** Digest credentials; dataType 0 means data holds the plain password. */
public class AuthCredInfo {
  final String scheme;
  final String realm;
  final String username;
  final int dataType;
  final String data;

  public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
    this.scheme = scheme;
    this.realm = realm;
    this.username = username;
    this.dataType = dataType;
    this.data = data;
  }
}
