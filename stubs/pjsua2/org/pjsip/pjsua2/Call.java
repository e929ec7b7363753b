/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

/**
 * An outgoing call. makeCall sends the INVITE and returns; on the worker the call is CALLING
 * (100 Trying), then the server answers: 503 without a transport, 401 when the account holds no
 * credentials for the target's realm, 404 when the user part is no phone number, else 180 Ringing
 * (EARLY); with a SIP server set (Endpoint.ask) the server answers the INVITE first, e.g. 402
 * when the account's credit can't pay for the call. The callee then picks up: 200 OK (CONNECTING), the audio medium becomes active
 * (onCallMediaState) and the ACK confirms the call (CONFIRMED), from when the connect duration
 * runs. hangup sends CANCEL or BYE and the call is DISCONNECTED with the given status code; the
 * server bills a call that was connected when it ends.
 */
public class Call {
  private static final long ANSWER_MS = 100;
  private static final long PICKUP_MS = 400;

  private final Account account;
  int id;
  private Endpoint endpoint;
  private pjsip_inv_state state;
  private pjsip_status_code lastStatusCode;
  private AudioMedia media;
  private String callee;
  private String host;
  private long connectedAt;
  private long disconnectedAt;
  private boolean hangingUp;
  private boolean deleted;

  public Call(Account account, int callId) {
    this.account = account;
    this.id = callId;
  }

  public void onCallState(OnCallStateParam prm) {
  }

  public void onCallMediaState(OnCallMediaStateParam prm) {
  }

  public void makeCall(String dstUri, CallOpParam prm) throws Exception {
    Endpoint endpoint = Endpoint.live(Endpoint.STARTED, "Call.makeCall");
    if (!account.isCreated() || account.isDeleted()) {
      throw new Exception("Call.makeCall: invalid account (PJ_EINVAL)");
    }
    String[] uri = Endpoint.parseUri(dstUri);
    synchronized (this) {
      if (state != null || deleted) {
        throw new Exception("Call.makeCall: call already made (PJ_EINVALIDOP)");
      }
      id = endpoint.addCall(this);
      this.endpoint = endpoint;
      state = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
      lastStatusCode = pjsip_status_code.PJSIP_SC_TRYING;
    }
    endpoint.log(4, "pjsua_call.c", "Making call " + id + " to " + dstUri);
    endpoint.post(() -> {
      if (!isDeleted()) {
        onCallState(new OnCallStateParam());
      }
    }, 0);
    endpoint.post(() -> answer(uri[0], uri[1]), ANSWER_MS);
  }

  public synchronized CallInfo getInfo() throws Exception {
    if (deleted || state == null) {
      throw new Exception("Call.getInfo: invalid call id (PJ_EINVAL)");
    }
    CallMediaInfoVector mediaInfo = new CallMediaInfoVector();
    if (media != null) {
      mediaInfo.items.add(new CallMediaInfo(pjmedia_type.PJMEDIA_TYPE_AUDIO,
          pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE));
    }
    long end = disconnectedAt != 0 ? disconnectedAt : System.currentTimeMillis();
    int sec = connectedAt == 0 ? 0 : (int) ((end - connectedAt) / 1000);
    return new CallInfo(state, stateText(), lastStatusCode, mediaInfo, new TimeVal(sec));
  }

  /** The call's audio stream, media index 0, while it is active; null otherwise. */
  public synchronized Media getMedia(long idx) {
    return idx == 0 ? media : null;
  }

  public void hangup(CallOpParam prm) throws Exception {
    boolean confirmed;
    synchronized (this) {
      if (deleted || state == null || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED || hangingUp) {
        throw new Exception("Call.hangup: call is not active (PJSIP_ESESSIONTERMINATED)");
      }
      hangingUp = true;
      confirmed = state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
    }
    pjsip_status_code code = prm.statusCode != null ? prm.statusCode : pjsip_status_code.PJSIP_SC_DECLINE;
    endpoint.log(4, "pjsua_call.c", "Call " + id + ": sending " + (confirmed ? "BYE" : "CANCEL"));
    endpoint.post(() -> end(code, true), 0);
  }

  /** Sends the digits as RFC 2833 events on the active audio stream. */
  public void dialDtmf(String digits) throws Exception {
    synchronized (this) {
      if (deleted || media == null) {
        throw new Exception("Call.dialDtmf: no active audio media (PJ_EINVALIDOP)");
      }
    }
    if (digits == null || !digits.matches("[0-9*#A-Da-d]+")) {
      throw new Exception("Call.dialDtmf: invalid digits \"" + digits + "\" (PJ_EINVAL)");
    }
    endpoint.log(4, "pjsua_aud.c", "Call " + id + " dialing DTMF " + digits);
  }

  /** Deleting a call that is still up hangs it up without a callback. */
  public void delete() {
    synchronized (this) {
      if (deleted) {
        return;
      }
      deleted = true;
    }
    end(pjsip_status_code.PJSIP_SC_DECLINE, false);
  }

  synchronized boolean isDeleted() {
    return deleted;
  }

  /** The server's answer to the INVITE, then the callee picking up. */
  private void answer(String user, String host) {
    synchronized (this) {
      if (state != pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
        return;
      }
      callee = user;
      this.host = host;
    }
    int invite;
    if (!endpoint.hasTransport()) {
      end(pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE, true);
    } else if (!account.hasCredentials(host)) {
      end(pjsip_status_code.PJSIP_SC_UNAUTHORIZED, true);
    } else if (user == null || !user.matches("\\+?[0-9]+")) {
      end(pjsip_status_code.PJSIP_SC_NOT_FOUND, true);
    } else if ((invite = Endpoint.ask("invite", "user", account.credentials(host).username, "to", user)) != 0
        && invite != pjsip_status_code.PJSIP_SC_OK.swigValue()) {
      end(Endpoint.statusCode(invite), true);
    } else if (change(pjsip_inv_state.PJSIP_INV_STATE_CALLING, pjsip_inv_state.PJSIP_INV_STATE_EARLY,
        pjsip_status_code.PJSIP_SC_RINGING)) {
      onCallState(new OnCallStateParam());
      endpoint.post(this::pickUp, PICKUP_MS);
    }
  }

  private void pickUp() {
    if (!change(pjsip_inv_state.PJSIP_INV_STATE_EARLY, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING,
        pjsip_status_code.PJSIP_SC_OK)) {
      return;
    }
    onCallState(new OnCallStateParam());
    synchronized (this) {
      if (state != pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
        return;
      }
      media = new AudioMedia();
    }
    onCallMediaState(new OnCallMediaStateParam());
    if (change(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED,
        pjsip_status_code.PJSIP_SC_OK)) {
      onCallState(new OnCallStateParam());
    }
  }

  private synchronized boolean change(pjsip_inv_state from, pjsip_inv_state to, pjsip_status_code code) {
    if (state != from || deleted) {
      return false;
    }
    state = to;
    lastStatusCode = code;
    if (to == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
      connectedAt = System.currentTimeMillis();
    }
    endpoint.log(3, "pjsua_call.c", "Call " + id + " state changed to " + stateText());
    return true;
  }

  /** Ends the call: takes its audio off the bridge and frees its call id. */
  void end(pjsip_status_code code, boolean notify) {
    AudioMedia ended;
    synchronized (this) {
      if (state == null || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
        return;
      }
      state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
      lastStatusCode = code;
      if (connectedAt != 0) {
        disconnectedAt = System.currentTimeMillis();
      }
      ended = media;
      media = null;
    }
    if (connectedAt != 0) {
      Endpoint.ask("bye", "user", account.credentials(host).username, "to", callee,
          "seconds", String.valueOf((disconnectedAt - connectedAt + 999) / 1000));
    }
    if (ended != null) {
      ended.remove(endpoint.audDevManager().device);
    }
    endpoint.removeCall(this);
    endpoint.log(3, "pjsua_call.c", "Call " + id + " is DISCONNCTD [reason=" + code.swigValue() + "]");
    if (notify) {
      onCallState(new OnCallStateParam());
    }
  }

  private String stateText() {
    switch (state) {
      case PJSIP_INV_STATE_CALLING: return "CALLING";
      case PJSIP_INV_STATE_EARLY: return "EARLY";
      case PJSIP_INV_STATE_CONNECTING: return "CONNECTING";
      case PJSIP_INV_STATE_CONFIRMED: return "CONFIRMED";
      default: return "DISCONNCTD";
    }
  }
}
