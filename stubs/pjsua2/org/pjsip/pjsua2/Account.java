/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

/**
 * A SIP account. create sends REGISTER to the registrar of the config in the background and
 * reports the answer through onRegState on the worker: 200 with the granted expiration when the
 * account holds digest credentials (user and password) for the registrar's realm, 401 without
 * them, 503 when the endpoint has no transport. With a SIP server set (Endpoint.ask) the server
 * judges the credentials (403 for ones it does not hold). INVITEs from this account are authorised by the
 * same credentials.
 */
public class Account {
  private AccountConfig config;
  private String registrarHost;
  private boolean deleted;

  public void create(AccountConfig config) throws Exception {
    Endpoint endpoint = Endpoint.live(Endpoint.INITIALIZED, "Account.create");
    if (this.config != null || deleted) {
      throw new Exception("Account.create: account already created (PJ_EEXISTS)");
    }
    Endpoint.parseUri(config.idUri);
    String registrar = config.getRegConfig().registrarUri;
    registrarHost = registrar == null || registrar.isEmpty() ? null : Endpoint.parseUri(registrar)[1];
    this.config = config;
    if (registrarHost == null) {
      return;
    }
    endpoint.log(4, "pjsua_acc.c", "Sending REGISTER to " + registrar);
    endpoint.post(() -> {
      if (isDeleted()) {
        return;
      }
      pjsip_status_code code = !endpoint.hasTransport() ? pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE
          : hasCredentials(registrarHost) ? pjsip_status_code.PJSIP_SC_OK
          : pjsip_status_code.PJSIP_SC_UNAUTHORIZED;
      if (code == pjsip_status_code.PJSIP_SC_OK) {
        AuthCredInfo cred = credentials(registrarHost);
        int answer = Endpoint.ask("register", "user", cred.username, "password", cred.data);
        code = answer == 0 ? code : Endpoint.statusCode(answer);
      }
      String reason = code == pjsip_status_code.PJSIP_SC_OK ? "OK"
          : code == pjsip_status_code.PJSIP_SC_UNAUTHORIZED ? "Unauthorized"
          : code == pjsip_status_code.PJSIP_SC_FORBIDDEN ? "Forbidden" : "Service Unavailable";
      int expiration = code == pjsip_status_code.PJSIP_SC_OK ? config.getRegConfig().timeoutSec : 0;
      endpoint.log(3, "pjsua_acc.c", "Registration to " + registrarHost + ": " + code.swigValue() + " " + reason);
      onRegState(new OnRegStateParam(code, reason, expiration));
    }, 50);
  }

  /** Stops the registration; the account takes no calls after this. */
  public synchronized void delete() {
    deleted = true;
  }

  public void onRegState(OnRegStateParam prm) {
  }

  public void onIncomingCall(OnIncomingCallParam prm) {
  }

  public void onInstantMessage(OnInstantMessageParam prm) {
  }

  synchronized boolean isDeleted() {
    return deleted;
  }

  boolean isCreated() {
    return config != null;
  }

  /** Whether a digest challenge from realm host can be answered: user and password for that realm or "*". */
  boolean hasCredentials(String host) {
    return credentials(host) != null;
  }

  /** The digest credentials that answer a challenge from realm host, or null. */
  AuthCredInfo credentials(String host) {
    for (AuthCredInfo cred : config.getSipConfig().getAuthCreds().items) {
      if ("digest".equalsIgnoreCase(cred.scheme)
          && ("*".equals(cred.realm) || (host != null && host.equalsIgnoreCase(cred.realm)))
          && cred.username != null && !cred.username.isEmpty()
          && cred.dataType == 0 && cred.data != null && !cred.data.isEmpty()) {
        return cred;
      }
    }
    return null;
  }
}
