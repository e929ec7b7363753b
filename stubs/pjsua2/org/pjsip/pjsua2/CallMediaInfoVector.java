/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

import java.util.ArrayList;

public class CallMediaInfoVector {
  final ArrayList<CallMediaInfo> items = new ArrayList<>();

  public int size() {
    return items.size();
  }

  public CallMediaInfo get(int i) {
    return items.get(i);
  }
}
