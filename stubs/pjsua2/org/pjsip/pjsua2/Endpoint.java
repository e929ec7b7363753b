/* Stand-in for PJSIP's pjsua2 Java binding (org.pjsip.pjsua2), a native SIP stack that no registry here serves. */
package org.pjsip.pjsua2;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The library: one per process, brought up by libCreate, libInit and libStart in that order.
 * It keeps the transports, the codec priorities, the sound device and the live calls, and runs
 * every callback (onRegState, onCallState, onCallMediaState) in order on its own worker thread
 * "pj-worker", never on the caller's thread, as pjsua does when mainThreadOnly is false.
 */
public class Endpoint {
  static final int CREATED = 1;
  static final int INITIALIZED = 2;
  static final int STARTED = 3;
  private static final int DESTROYED = 4;
  private static final Pattern SIP_URI =
      Pattern.compile("<?sips?:(?:([^@;>]*)@)?([^:;>@]+)(?::\\d+)?([;?][^>]*)?>?");

  private static Endpoint live;

  private volatile int state;
  private EpConfig config = new EpConfig();
  private ScheduledExecutorService worker;
  private final List<pjsip_transport_type_e> transports = new ArrayList<>();
  private final Map<String, Short> codecs = new LinkedHashMap<>();
  private final AudDevManager audDevManager = new AudDevManager(this);
  private final List<Call> calls = new ArrayList<>();

  public Endpoint() {
    for (String codec : new String[] {"PCMU/8000/1", "PCMA/8000/1", "GSM/8000/1", "G729/8000/1",
        "iLBC/8000/1", "speex/8000/1", "speex/16000/1", "speex/32000/1", "G722/16000/1",
        "G7221/16000/1", "G7221/32000/1"}) {
      codecs.put(codec, (short) 128);
    }
  }

  public void libCreate() throws Exception {
    synchronized (Endpoint.class) {
      if (state != 0 || live != null) {
        throw new Exception("libCreate: library already created (PJ_EEXISTS)");
      }
      live = this;
    }
    worker = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r, "pj-worker");
      thread.setDaemon(true);
      return thread;
    });
    state = CREATED;
  }

  public void libInit(EpConfig config) throws Exception {
    if (state != CREATED) {
      throw new Exception("libInit: library not created or already initialized (PJ_EINVALIDOP)");
    }
    this.config = config;
    state = INITIALIZED;
    log(3, "pjsua_core.c", "pjsua initialized");
  }

  public int transportCreate(pjsip_transport_type_e type, TransportConfig config) throws Exception {
    require(INITIALIZED, "transportCreate");
    synchronized (transports) {
      transports.add(type);
      log(4, "pjsua_core.c", "SIP " + type + " transport created on port " + config.port);
      return transports.size() - 1;
    }
  }

  public void libStart() throws Exception {
    if (state != INITIALIZED) {
      throw new Exception("libStart: library not initialized (PJ_EINVALIDOP)");
    }
    state = STARTED;
    log(3, "pjsua_core.c", "pjsua started");
  }

  /** The id is matched case-insensitively against the start of each codec's full id, as pjmedia does. */
  public void codecSetPriority(String codecId, short priority) throws Exception {
    require(INITIALIZED, "codecSetPriority");
    boolean found = false;
    synchronized (codecs) {
      for (Map.Entry<String, Short> codec : codecs.entrySet()) {
        if (codec.getKey().toLowerCase().startsWith(codecId.toLowerCase())) {
          codec.setValue(priority);
          found = true;
        }
      }
    }
    if (!found) {
      throw new Exception("codecSetPriority: no codec " + codecId + " (PJ_ENOTFOUND)");
    }
  }

  public AudDevManager audDevManager() {
    return audDevManager;
  }

  /** Ends the calls that are still up without callbacks, takes the sound device off and stops the worker. */
  public void libDestroy() throws Exception {
    if (state == 0 || state == DESTROYED) {
      return;
    }
    List<Call> ended;
    synchronized (calls) {
      ended = new ArrayList<>(calls);
    }
    for (Call call : ended) {
      call.end(pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE, false);
    }
    audDevManager.device.remove(null);
    state = DESTROYED;
    log(3, "pjsua_core.c", "pjsua destroyed");
    worker.shutdownNow();
    synchronized (Endpoint.class) {
      if (live == this) {
        live = null;
      }
    }
  }

  public void delete() {
    try {
      libDestroy();
    } catch (Exception e) {
      // libDestroy does not fail here
    }
  }

  /** The endpoint that libCreate brought up, once it has reached the given state. */
  static Endpoint live(int needed, String operation) throws Exception {
    Endpoint endpoint;
    synchronized (Endpoint.class) {
      endpoint = live;
    }
    if (endpoint == null) {
      throw new Exception(operation + ": library not created (PJ_EINVALIDOP)");
    }
    endpoint.require(needed, operation);
    return endpoint;
  }

  void require(int needed, String operation) throws Exception {
    if (state < needed || state == DESTROYED) {
      throw new Exception(operation + ": library not " + (needed == STARTED ? "started" : "initialized")
          + " (PJ_EINVALIDOP)");
    }
  }

  boolean hasTransport() {
    synchronized (transports) {
      return !transports.isEmpty();
    }
  }

  /** Runs a step of the stack on the worker after delayMs; a stopped worker drops it. */
  void post(Runnable step, long delayMs) {
    try {
      worker.schedule(() -> {
        try {
          step.run();
        } catch (Throwable e) {
          log(1, "pjsua2", "Callback threw " + e);
          e.printStackTrace();
        }
      }, delayMs, TimeUnit.MILLISECONDS);
    } catch (RejectedExecutionException e) {
      // the endpoint is being destroyed
    }
  }

  /** Gives the call a free call id; fails when UaConfig's maxCalls are up already. */
  int addCall(Call call) throws Exception {
    synchronized (calls) {
      if (calls.size() >= config.getUaConfig().maxCalls) {
        throw new Exception("makeCall: too many calls (PJ_ETOOMANY)");
      }
      int id = 0;
      while (true) {
        boolean used = false;
        for (Call c : calls) {
          used |= c.id == id;
        }
        if (!used) {
          break;
        }
        id++;
      }
      calls.add(call);
      return id;
    }
  }

  void removeCall(Call call) {
    synchronized (calls) {
      calls.remove(call);
    }
  }

  /** Writes a line to the LogWriter when its level passes both the log level and the console level. */
  void log(int level, String sender, String message) {
    LogConfig logConfig = config.getLogConfig();
    LogWriter writer = logConfig.writer;
    if (writer == null || level > logConfig.level || level > logConfig.consoleLevel) {
      return;
    }
    long decor = logConfig.getDecor();
    String text = ((decor & LogConfig.SENDER) != 0 ? sender + " " : "") + message
        + ((decor & pj_log_decoration.PJ_LOG_HAS_CR.swigValue()) != 0 ? "\r" : "")
        + ((decor & pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()) != 0 ? "\n" : "");
    writer.write(new LogEntry(text));
  }

  /**
   * The SIP server's own answer, when the system property "pjsua2.server" names one (the URL of
   * the SIP side of the API stand-in, which holds the accounts' SIP credentials and credit):
   * POSTs the request (register, invite, bye) with the form fields given as name, value pairs
   * and returns the status code, 503 when the server can't be reached or does not answer in time; 0
   * when no server is set, and the stand-in answers by itself.
   */
  static int ask(String request, String... fields) {
    String server = System.getProperty("pjsua2.server", "");
    if (server.isEmpty()) {
      return 0;
    }
    try {
      StringBuilder form = new StringBuilder();
      for (int i = 0; i + 1 < fields.length; i += 2) {
        form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
            .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
      }
      HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + request).openConnection();
      connection.setRequestMethod("POST");
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      connection.setDoOutput(true);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(form.toString().getBytes(StandardCharsets.UTF_8));
      }
      int status = connection.getResponseCode();
      connection.disconnect();
      return status;
    } catch (Exception e) {
      return pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE.swigValue();
    }
  }

  /** The status code of that value; 500 for a value this binding has no constant for. */
  static pjsip_status_code statusCode(int value) {
    for (pjsip_status_code code : pjsip_status_code.values()) {
      if (code.swigValue() == value) {
        return code;
      }
    }
    return pjsip_status_code.PJSIP_SC_INTERNAL_SERVER_ERROR;
  }

  /** Takes user (or null) and host out of "sip:user@host:port;params"; throws on anything else. */
  static String[] parseUri(String uri) throws Exception {
    Matcher m = uri == null ? null : SIP_URI.matcher(uri.trim());
    if (m == null || !m.matches()) {
      throw new Exception("Invalid URI \"" + uri + "\" (PJSIP_EINVALIDURI)");
    }
    return new String[] {m.group(1), m.group(2)};
  }
}
