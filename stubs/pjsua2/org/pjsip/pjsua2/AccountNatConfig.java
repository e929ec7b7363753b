/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

/**
 * The setters only store the NAT settings, and nothing in these stubs reads them back, so they
 * change no behaviour.
 */
public class AccountNatConfig {
  private boolean iceEnabled;
  private pjsua_stun_use sipStunUse;
  private boolean turnEnabled;
  private boolean iceAlwaysUpdate = true;
  private pjsua_stun_use mediaStunUse;
  private long udpKaIntervalSec = 15;

  public void setIceEnabled(boolean iceEnabled) {
    this.iceEnabled = iceEnabled;
  }

  public void setSipStunUse(pjsua_stun_use sipStunUse) {
    this.sipStunUse = sipStunUse;
  }

  public void setTurnEnabled(boolean turnEnabled) {
    this.turnEnabled = turnEnabled;
  }

  public void setIceAlwaysUpdate(boolean iceAlwaysUpdate) {
    this.iceAlwaysUpdate = iceAlwaysUpdate;
  }

  public void setMediaStunUse(pjsua_stun_use mediaStunUse) {
    this.mediaStunUse = mediaStunUse;
  }

  public void setUdpKaIntervalSec(long udpKaIntervalSec) {
    this.udpKaIntervalSec = udpKaIntervalSec;
  }
}
