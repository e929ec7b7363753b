/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

public class CallOpParam {
  pjsip_status_code statusCode;

  public CallOpParam() {
  }

  /** useDefaultCallSetting fills the call setting with pjsua's defaults, which this stand-in always uses. */
  public CallOpParam(boolean useDefaultCallSetting) {
  }

  public void setStatusCode(pjsip_status_code statusCode) {
    this.statusCode = statusCode;
  }
}
