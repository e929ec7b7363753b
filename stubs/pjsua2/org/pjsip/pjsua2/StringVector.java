/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class StringVector {
  final ArrayList<String> items = new ArrayList<>();

  public void add(String s) {
    items.add(s);
  }
}
