/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

/** A media port; AudioMedia is the only kind this stand-in has. */
public class Media {
  Media() {
  }
}
