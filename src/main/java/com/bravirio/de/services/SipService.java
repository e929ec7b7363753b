/*
 * Runs a pjsua2 SIP stack inside an Android service that handles one outgoing call at a time over
 * TLS, and exposes call control to bound clients through a local binder. The stack is built lazily
 * by startSipStack, from onCreate or from makeCall, and is torn down by releaseResources. Teardown
 * is deferred while a call is live, and the call's DISCONNECTED callback later completes it on the
 * handler. Call, mute, speaker and level state sit in static fields read by both pjsua2 callbacks
 * and UI-facing methods. Audio routing has three cases, Bluetooth SCO, then loudspeaker, then
 * earpiece, each with its own persisted TX and RX level keys. DTMF digits are queued in a shared
 * buffer and sent one at a time by a self-rescheduling handler message.
 */
package com.bravirio.de.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import androidx.core.app.NotificationCompat;

import com.bravirio.de.api.request.GetSipCredentialsRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.events.CallMediaEvent;
import com.bravirio.de.events.Notice;
import com.bravirio.de.events.Sentinel;
import com.bravirio.de.events.ServiceBindingEvent;
import com.bravirio.de.events.StatusEvent;
import com.bravirio.de.gui.activities.CallScreen;
import com.bravirio.de.sip.R;
import com.bravirio.de.tasks2.SipCredentialsTask;
import com.bravirio.de.utils.BluetoothScoManager;
import com.bravirio.de.utils.Logger;
import com.bravirio.de.utils.PjsipLogWriter;

import app.text.TextHelpers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnInstantMessageParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.StringVector;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pj_log_decoration;
import org.pjsip.pjsua2.pjmedia_srtp_use;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;
import org.pjsip.pjsua2.pjsip_transport_type_e;
import org.pjsip.pjsua2.pjsua_100rel_use;
import org.pjsip.pjsua2.pjsua_call_media_status;
import org.pjsip.pjsua2.pjsua_ipv6_use;
import org.pjsip.pjsua2.pjsua_stun_use;

/** Starts or stops sip stack in a background service. */
public class SipService extends Service implements 
	BluetoothScoManager.AudioStateListener {
  public static final int UNSET = 0; 

  /**
   * Used as the tag for the wake lock and Wi-Fi lock, so both locks can be traced to this service.
   */
  private static final String CLASS_NAME = SipService.class.getName();
  /**
   * Static, so the native endpoint outlives one service instance within the process;
   * releaseResources nulls it after deleting it, which makes makeCall rebuild the stack.
   */
  private static Endpoint endpoint;
  private static EpConfig endpointConfig;     
  private static TransportConfig transportConfig;
  private static AccountConfig accountConfig;
  /**
   * Audio port of the current call, replaced each time the call's audio media becomes active or
   * goes on remote hold.
   */
  private static AudioMedia callAudioMedia = null;
  private static SipAccount account;
  private static BluetoothScoManager audioRouter;
  private static boolean notificationShown = false;
  /**
   * Non-null from just before makeCall dials until hangUp succeeds or the DISCONNECTED callback
   * clears it; makeCall refuses a new call while it is set.
   */
  private static ActiveCall activeCall = null;
  /**
   * Latest call info snapshot, refreshed by both call callbacks; toggleTransmit walks its media
   * list.
   */
  private static CallInfo callInfo = null;
  private static boolean echoCancel;
  private static boolean muted = false;
  private static boolean speakerphone = false;
  private static boolean speakerOn = false;
  /**
   * Doubles as the lock for every read and write of the DTMF queue.
   */
  private static StringBuilder dtmfBuffer = new StringBuilder();
  /**
   * Set when releaseResources is called during a live call, so the DISCONNECTED callback knows to
   * finish the release.
   */
  private static boolean stopPending = false;
  private PjsipLogWriter logWriter;
  private CallHangupReceiver hangupReceiver = null;
  private WifiManager.WifiLock wifiLock;
  private PowerManager.WakeLock wakeLock;
  private SharedPreferences prefs;
  /**
   * -1 means no ringer mode was saved, so restoreRingerMode does nothing.
   */
  private int previousRingerMode = -1;
  private final IBinder binder = new LocalBinder();

  static {
    // A load failure is only printed and class loading continues.
    try {
      System.loadLibrary("yuv");
      System.loadLibrary("pjsua2");      
    }
    catch(Exception | UnsatisfiedLinkError e) {
      e.printStackTrace();
    }
  }  

  /**
   * Binder through which local clients get this service.
   */
  public class LocalBinder extends Binder {
    public SipService getService() {
      // Return this instance so clients can call public methods
      return SipService.this;
    }
  }

  /**
   * Account whose registration callback can refresh SIP credentials after an authentication
   * rejection.
   */
  class SipAccount extends Account {
    public AccountConfig config;
    SipAccount(AccountConfig config) {
      this.config = config;
    }
    /**
     * Every registration result is posted on the EventBus. On a 401 or 403 with retries left, new
     * credentials are requested asynchronously and one retry is consumed.
     */
    @Override
    public void onRegState(OnRegStateParam prm) {
      EventBus.getDefault().post(new StatusEvent(prm.getCode(), prm.getReason(), prm.getExpiration()));
      String regInfo = prm.getCode() + " " + prm.getReason() + " " + prm.getExpiration();
      // The retry counter limits refreshes. It is decremented below and reset to 1 by the handler
      // when credentials are read, so repeated rejections without a successful read stop after the
      // counter reaches 0.
      if ((AppPreferences.getSipRetry() > 0) && (prm.getCode() == pjsip_status_code.PJSIP_SC_UNAUTHORIZED
          || prm.getCode() == pjsip_status_code.PJSIP_SC_FORBIDDEN)) {
        GetSipCredentialsRequest request = new GetSipCredentialsRequest(
                SipService.this.getApplicationContext());
        // Number is "+" followed by the CLI prefix and the CLI. For example, prefix "49" and CLI
        // "301" give "+49301".
        request.number = TextHelpers.builderOf("+").append(AppPreferences.getCliPrefix()).append(AppPreferences.getCli()).toString();
        new SipCredentialsTask(SipService.this, handler, request).executeOnExecutor
                (AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
        AppPreferences.setSipRetry(SipService.this, AppPreferences.getSipRetry() - 1);
      }
      prm.getExpiration();
    }
    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    @Override
    public void onInstantMessage(OnInstantMessageParam prm) {
    }
  }

  /**
   * Outgoing call that carries the dialled number and contact name for the notification, and wires
   * its audio into the sound device.
   */
  public class ActiveCall extends Call {
    public final String phoneNumber;
    public final String contactName;
    
    ActiveCall(Account acc, int callId, String phoneNumber, String contactName) {
      super(acc, callId);
      this.phoneNumber = phoneNumber;
      this.contactName = contactName;
    }
    
    /**
     * Connects each audio stream that is active or on remote hold to the microphone and speaker.
     * It then re-applies the levels and echo cancellation for the current route, and posts one
     * CallMediaEvent per media entry.
     */
    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
      try {
        // If call info cannot be read, nothing is connected and no media events are posted.
        callInfo = getInfo();
      }
      catch(Exception e) {
        return;
      }

      final CallMediaInfoVector cmis = callInfo.getMedia();
      for(int i = 0; i < cmis.size(); i++) {
        CallMediaInfo cmi = cmis.get(i);
        if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && 
            (cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
            cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
          Media m = getMedia(i);
          callAudioMedia = AudioMedia.typecastFromMedia(m);
          try {
            // connect the call to sound device
            AudDevManager mgr = endpoint.audDevManager();
            // Two directions are needed: capture into the call for sending, and the call into
            // playback for hearing the far end.
            mgr.getCaptureDevMedia().startTransmit(callAudioMedia);
            callAudioMedia.startTransmit(endpoint.audDevManager().getPlaybackDevMedia());
            // The levels are read from the stored preferences for the current route and written
            // back, so the stored value is re-applied to the new media.
            setTxLevel(SipService.this.getTxLevel());
            setRxLevel(SipService.this.getRxLevel());
            if (echoCancel) {
              // Echo canceller tail of 200 ms when enabled. A tail of 0 turns it off.
              endpoint.audDevManager().setEcOptions(200, 0);
            }
            else {
              endpoint.audDevManager().setEcOptions(0, 0);
            }
          } catch (Exception e) {
            e.printStackTrace();
            // On a failed connection the loop skips the media event for that entry and goes on
            // with the next one.
            continue;
          }
        }
        EventBus.getDefault().post(new CallMediaEvent(cmi));
      }
    }
    
    /**
     * Posts a binding event on every state change. On disconnect it resets per-call state and
     * frees the native call; otherwise it shows the ongoing-call notification once the call enters
     * a live state.
     */
    @Override
    public void onCallState(OnCallStateParam prm) {
      EventBus.getDefault().post(new ServiceBindingEvent(this));
      try {
        callInfo = getInfo();
        if (callInfo.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
          restoreRingerMode(SipService.this);
          cancelCallNotification(SipService.this);
          activeCall = null;
          muted = false;
          // Completes a teardown that releaseResources put off while the call was live. It is
          // posted to the handler so the release runs outside this pjsua2 callback.
          if (stopPending) {
            stopPending = false;
            handler.post(new Runnable() {
              @Override
              public void run() {
                releaseResources();
              }
            });
          }
          // Frees the native call object; this Java wrapper must not be used after this.
          delete();
        }
        else if (!notificationShown && isCallActive()) {
          // notificationShown keeps this from re-posting on every later state change.
          showCallNotification(SipService.this, "+" + phoneNumber, contactName);
        }
      } 
      catch(Exception e) {
        // ignored
      }
    }
  };

  /**
   * Created on the thread that creates the service, so its messages and posted runnables run
   * there. Message codes are built from EventCode ordinals.
   */
  private final Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      EventCode eventCode = EventCode.fromCode(msg.what);
      switch(eventCode) {
        case SIP_CREDENTIALS_READ_NOK:
          break;
        // A successful credential read restores one retry for the next registration rejection.
        case SIP_CREDENTIALS_READ_OK:
          EventBus.getDefault().post(new Sentinel());
          AppPreferences.setSipRetry(SipService.this, 1);
          break;
        // Sends one DTMF digit per tick, then re-posts itself after 200 ms until the queue is
        // empty. For example, queued "12" sends '1', then '2' 200 ms later, and stops on the third
        // tick. Without a call the queue is cleared.
        case SEND_DTMF_DELAYED:
          if (activeCall != null) {
            String dtmf = pollDtmfChar(SipService.this);
            if (dtmf != null) {
              try {
                activeCall.dialDtmf(dtmf);
              } catch(Exception e) {
                e.printStackTrace();
              }
              sendMessageDelayed(obtainMessage(EventCode.SEND_DTMF_DELAYED.ordinal()), 200);
            }
          } else {
            synchronized(dtmfBuffer) {
              dtmfBuffer.setLength(0);
            }
          }
          break;
      }
    }  
  };

  /**
   * Defaults to 1.0 for the speaker RX key and 5.0 for every other key.
   */
  private float getLevelPref(String key) {

    return "PREF_SIP_RX_LEVEL_SPEAKER".equals(key) ?
            prefs.getFloat(key, 1.0f) :
            prefs.getFloat(key, 5.0f);
  }

  /**
   * Returns an empty string for null or empty input. Otherwise the number fills the configured
   * format; with format "sip:%1$s@h", "123" gives "sip:123@h".
   */
  private String formatSipUri(String number) {
    String uri = "";
    if (number != null && !"".equals(number)) {
      uri = String.format(ServerConfig.sipUriFormat, number);
    }
    return uri;
  }

  private void configureCodecs() {
    // Higher numbers are preferred in SDP offers, so PCMA goes first, then PCMU, then GSM. A
    // priority of 0 disables a codec in pjsua2.
    try {
      // set codec priority
      endpoint.codecSetPriority("PCMA/8000", (short)254);
      endpoint.codecSetPriority("PCMU/8000", (short)250);
      endpoint.codecSetPriority("GSM/8000", (short)200);
      endpoint.codecSetPriority("G729/8000", (short)0);
      endpoint.codecSetPriority("ilbc/8000", (short)0);
      endpoint.codecSetPriority("speex/8000", (short)0);
      endpoint.codecSetPriority("speex/16000", (short)0);
      endpoint.codecSetPriority("speex/32000", (short)0);
      endpoint.codecSetPriority("G722/16000", (short)0);
      endpoint.codecSetPriority("G7221/16000", (short)0);
      endpoint.codecSetPriority("G7221/32000", (short)0);
    }
    catch(Exception e) {
      System.out.println(e);
    }
  }

  /**
   * Builds the stack in stages, each only when the previous one succeeded: create the library,
   * configure and init it with a TLS transport, set codecs, start the library, then create the
   * registering account. Returns false, after logging, when credentials are missing or any stage
   * fails.
   */
  private boolean startSipStack() {
    String user = AppPreferences.getSipUser();
    String password = AppPreferences.getSipPassword();
    // Without both a SIP user and a password, nothing native is created.
    if(user ==null || "".equals(user) || password == null || "".equals(password)) {
      Logger.log("SipService", "Start SIPStack issue no username or password : " + user, Logger.LogLevel.NOK);
      return false;
    }
    // start the library
    boolean isStarted = false;
    // Create endpoint
    if (endpoint == null) {
      // These objects are reused if an earlier start left them in place.
      endpoint = new Endpoint();
    }
    if (endpointConfig == null) {
      endpointConfig = new EpConfig();
    }
    if (transportConfig == null) {
      transportConfig = new TransportConfig();
    }

    // Initialize endpoint
    try {
      // libCreate must precede libInit and transportCreate.
      endpoint.libCreate();
      isStarted = true;
    } catch (Exception e) {
      e.printStackTrace();
      isStarted = false;
    }
    if (isStarted) {
      // Local listening port of the TLS transport.
      transportConfig.setPort(5061);
      endpointConfig.getLogConfig().setLevel(5);
      endpointConfig.getLogConfig().setConsoleLevel(5);

      // Override log writer
      LogConfig logcfg = endpointConfig.getLogConfig();
      logWriter = new PjsipLogWriter();
      logcfg.setWriter(logWriter);
      // Removes the CR and newline decorations so each message reaches the custom writer without a
      // trailing line break.
      logcfg.setDecor(logcfg.getDecor() &
              ~(pj_log_decoration.PJ_LOG_HAS_CR.swigValue() |
                      pj_log_decoration.PJ_LOG_HAS_NEWLINE.swigValue()));

      // Set ua config
      endpointConfig.getUaConfig().setUserAgent("toovoip");
      // Only one simultaneous call is allowed, matching the single activeCall slot.
      endpointConfig.getUaConfig().setMaxCalls(1);
      // pjsua2 callbacks may then run on library threads rather than a main thread, which is why
      // the callbacks post work to the handler.
      endpointConfig.getUaConfig().setMainThreadOnly(false);

      // Set media config
      endpointConfig.getMedConfig().setClockRate(8000);
      // Narrowband mono audio at 8 kHz for both the conference bridge and the sound device,
      // consistent with the preferred codecs.
      endpointConfig.getMedConfig().setSndClockRate(8000);
      endpointConfig.getMedConfig().setChannelCount(1);
      endpointConfig.getMedConfig().setHasIoqueue(false);
      endpointConfig.getMedConfig().setMaxMediaPorts(20);
      try {
        endpoint.libInit(endpointConfig);
        endpoint.transportCreate(pjsip_transport_type_e.PJSIP_TRANSPORT_TLS, transportConfig);
        isStarted = true;
      } catch (Exception e) {
        e.printStackTrace();
        isStarted = false;
      }
    }

    if (isStarted) {
      configureCodecs();
      // start it
      try {
        // libStart is the last step before accounts can be created.
        endpoint.libStart();
        isStarted = true;
      } catch (Exception e) {
        e.printStackTrace();
        isStarted = false;
      }
    }
    if (!isStarted) {
      Logger.log("SipService", "Start SIPStack issue lib not initialized", Logger.LogLevel.NOK);
      return false;
    }
    accountConfig = new AccountConfig();
    // For that particular server host the SIP user is the identity. For any other host the
    // identity is built from the CLI prefix and CLI.
    if("ngn.sip-carrier.example".equals(ServerConfig.ngnHost)) {
      accountConfig.setIdUri(formatSipUri(user));
    } else {
      accountConfig.setIdUri(formatSipUri(AppPreferences.getCliPrefix() + AppPreferences.getCli()));
    }
    // Registrar and outbound proxy are the same TLS URI, so all requests are routed through it.
    accountConfig.getRegConfig().setRegistrarUri(ServerConfig.sipTlsUri);
    StringVector route = new StringVector();
    route.add(ServerConfig.sipTlsUri);
    accountConfig.getSipConfig().setProxies(route);
    AuthCredInfoVector creds = accountConfig.getSipConfig().getAuthCreds();
    // Realm "*" lets these digest credentials answer a challenge from any realm.
    creds.add(new AuthCredInfo("digest", "*", user, 0, password));
    accountConfig.getNatConfig().setIceEnabled(false);
    accountConfig.getNatConfig().setSipStunUse(pjsua_stun_use.PJSUA_STUN_USE_DISABLED);
    accountConfig.getNatConfig().setTurnEnabled(false);
    accountConfig.getNatConfig().setIceAlwaysUpdate(false);
    accountConfig.getNatConfig().setMediaStunUse(pjsua_stun_use.PJSUA_STUN_USE_DISABLED);
    accountConfig.getNatConfig().setUdpKaIntervalSec(0);
    // Codec locking makes pjsua2 settle on a single codec when the answer lists several.
    accountConfig.getMediaConfig().setLockCodecEnabled(true);
    accountConfig.getMediaConfig().setSrtpUse(pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED);
    accountConfig.getMediaConfig().setIpv6Use(pjsua_ipv6_use.PJSUA_IPV6_ENABLED);
    accountConfig.getCallConfig().setPrackUse(pjsua_100rel_use.PJSUA_100REL_OPTIONAL);
    accountConfig.getMwiConfig().setEnabled(false);
    accountConfig.getNatConfig().setIceEnabled(true);
    accountConfig.getVideoConfig().setAutoTransmitOutgoing(false);
    accountConfig.getVideoConfig().setAutoShowIncoming(false);
    // Session timer expiry of 1800 seconds.
    accountConfig.getCallConfig().setTimerSessExpiresSec(1800);
    try {
        // On failure account is nulled, so makeCall treats the stack as not started and tries
        // again.
        account = new SipAccount(accountConfig);
        account.create(accountConfig);
        isStarted = true;
      } catch (Exception e) {
      e.printStackTrace();
      account = null;
      isStarted = false;
    }
    if (!isStarted) {
      Logger.log("SipService", "Start SIPStack issue account not initialized", Logger.LogLevel.NOK);
      return false;
    }
    return true;
  }

  /* Shift the buffer by 1. Return first char. */
  static String pollDtmfChar(SipService service) {
    // Returns null when the queue is empty, which ends the handler's DTMF loop.
    String dtmf = null;
    synchronized(dtmfBuffer) {
      if (dtmfBuffer.length() > 0) {
        dtmf = dtmfBuffer.substring(0, 1);
        dtmfBuffer.deleteCharAt(0);
      }
    }
    return dtmf;
  }

  /**
   * Only acts when makeCall saved a mode; failures to set it are printed and ignored.
   */
  static void restoreRingerMode(SipService service) {
    if (service.previousRingerMode >= 0) {
      try {
        AudioManager amanager = (AudioManager)service.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        amanager.setRingerMode(service.previousRingerMode);
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Clears the flag so the next live call state can post the notification again.
   */
  static void cancelCallNotification(SipService service) {
    NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    manager.cancel(12364);
    notificationShown = false;
  }

  /**
   * Posts an ongoing-call notification titled with the app name and showing "name (number)".
   * Tapping it opens the call screen, and its action broadcasts the hang-up intent to this package
   * only.
   */
  static void showCallNotification(SipService service, String phoneNumber, String contactName) {
    NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
    String content = contactName + " (" + phoneNumber + ")";
    Intent notificationIntent = new Intent(service, CallScreen.class);
    // A new call notification starts with the loudspeaker flag off.
    speakerOn = false;
    PendingIntent contentIntent = PendingIntent.getActivity(
        service, 0,
        notificationIntent,
        PendingIntent.FLAG_IMMUTABLE);
    Intent callHangupIntent = new Intent();
    callHangupIntent.setAction("com.bravirio.de.sip.call_hangup");
    callHangupIntent.setPackage(service.getPackageName());
    // The broadcast is caught by CallHangupReceiver, which is registered in onCreate.
    PendingIntent callHangupPendingIntent = PendingIntent.getBroadcast(service, 0, callHangupIntent, PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(service.getApplicationContext(), "bravirioSip");
    builder.setSmallIcon(R.drawable.connect);
    builder.setContentTitle(service.getApplicationContext().getResources().getString(R.string.app_name));
    builder.setContentText(content);
    builder.setContentIntent(contentIntent);
    builder.addAction(R.drawable.disconnect, service.getApplicationContext().getResources()
        .getString(R.string.call_state_disconnected), callHangupPendingIntent);
    // The notification stays after being tapped and is removed only by cancel with the same id.
    builder.setAutoCancel(false);
    builder.setContentIntent(contentIntent);
    manager.notify(12364, builder.build());
    notificationShown = true;
  }

  /**
   * Declines or ends the call with status 603. activeCall is cleared only if hangup does not
   * throw; otherwise the disconnect callback clears it.
   */
  public void hangUp() {
    if (activeCall != null) {
      CallOpParam prm = new CallOpParam();
      prm.setStatusCode(pjsip_status_code.PJSIP_SC_DECLINE);
      // Speaker, mute and SCO routing are switched back before hanging up, so the next call starts
      // in the default state.
      if (speakerOn) toggleSpeaker();
      if (muted) toggleTransmit();
      if ((audioRouter != null) && audioRouter.isScoActive()) toggleSpeakerphone();
      try {
        activeCall.hangup(prm);
        activeCall = null;
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Applies stored levels to the capture device for the active route: SCO first, then loudspeaker,
   * otherwise earpiece.
   */
  public void applyAudioLevels() {
    try {
      if ((audioRouter != null) && audioRouter.isScoActive()) {
        endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel(getLevelPref("PREF_SIP_TX_LEVEL_BT"));
        endpoint.audDevManager().getCaptureDevMedia().adjustRxLevel(getLevelPref("PREF_SIP_RX_LEVEL_BT"));
      } else if (speakerOn) {
        endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel(getLevelPref("PREF_SIP_TX_LEVEL_SPEAKER"));
        endpoint.audDevManager().getCaptureDevMedia().adjustRxLevel(getLevelPref("PREF_SIP_RX_LEVEL_SPEAKER"));
      } else {
        endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel(getLevelPref("PREF_SIP_TX_LEVEL"));
        endpoint.audDevManager().getCaptureDevMedia().adjustRxLevel(getLevelPref("PREF_SIP_RX_LEVEL"));
      }
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Treats CALLING, EARLY, CONNECTING and CONFIRMED as live. Any other state, a missing call, or
   * an exception gives false.
   */
  public boolean isCallActive() {
    try {
      if (activeCall != null && activeCall.getInfo() != null) return
          activeCall.getInfo().getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue() ||
          activeCall.getInfo().getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue() ||
          activeCall.getInfo().getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CALLING.swigValue() ||
          activeCall.getInfo().getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_EARLY.swigValue();
    } catch(Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  public boolean isEchoCancelEnabled() {
    return echoCancel;
  }

  public boolean isMuted() {
    return muted;
  }

  public boolean isSpeakerOn() {
    return speakerOn;
  }

  /**
   * Places an outgoing call and returns true once dialling starts. It returns false if a call
   * exists, the stack cannot start, the number is empty, or dialling throws.
   */
  public boolean makeCall(String number, String contactName) {
    // The loudspeaker is forced off before the busy check, so this happens even when the call is
    // refused.
    if (audioRouter != null) audioRouter.setSpeakerphoneOn(false);
    if (activeCall != null) return false;
    // An existing endpoint and account count as a started stack; anything else is rebuilt here.
    boolean isStarted = ((endpoint != null) && (account != null));
    if (!isStarted) {
      isStarted = startSipStack();
      if (!isStarted) {
        return false;
      }
    }
    configureCodecs();
    try {
      speakerOn = false;
      // Call id -1 asks pjsua2 to create a new call rather than attach to an existing one.
      ActiveCall call = new ActiveCall(account, -1, number, contactName);
      if (call.phoneNumber != null && !call.phoneNumber.equals("")) {
        // make the call
        activeCall = call;
        // activeCall is set before dialling so callbacks fired during makeCall already find it.
        call.makeCall(formatSipUri(call.phoneNumber), new CallOpParam(true));
        try {
          AudioManager amanager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
          // The current ringer mode is saved for restoreRingerMode on disconnect, then the phone
          // is silenced for the call.
          previousRingerMode = amanager.getRingerMode();
          amanager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } catch(Exception e) {
          e.printStackTrace();
        }
      }
      else {
        // An empty number is sent to the catch below so activeCall is cleared and false is
        // returned.
        throw new Exception();
      }
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      activeCall = null;
      return false;
    }
  }

  // Restore saved audio levels.
  public void restoreAudioLevels(int period) {
    // Reads the BT or normal keys with a 5.0 default. The setters re-store the values under the
    // key for the current route, which is the speaker key when the loudspeaker is on.
    boolean isRoutedToScoHeadset = (audioRouter != null) && audioRouter.isScoActive();
    float rxLevel = prefs.getFloat(isRoutedToScoHeadset ? "PREF_SIP_RX_LEVEL_BT" : "PREF_SIP_RX_LEVEL", 5.0f);
    float txLevel = prefs.getFloat(isRoutedToScoHeadset ? "PREF_SIP_TX_LEVEL_BT" : "PREF_SIP_TX_LEVEL", 5.0f);
    try {
      setTxLevel(txLevel);
    } catch(Exception e) {
      e.printStackTrace();
    }
    try {
      setRxLevel(rxLevel);
    } catch(Exception e) {
      e.printStackTrace();
    }
    if (isRoutedToScoHeadset) {
      // When routed to SCO, the audio mode is put back to normal.
      audioRouter.getAudioManager().setMode(AudioManager.MODE_NORMAL);
    }
  }

  /**
   * Queues a DTMF digit. A message is sent only when the buffer goes from empty to one character
   * and none is pending, since a running loop will drain later digits.
   */
  public void queueDtmf(char c) {
    synchronized(dtmfBuffer) {
      dtmfBuffer.append(c);
      if (dtmfBuffer.length() == 1) {
        if (!handler.hasMessages(EventCode.SEND_DTMF_DELAYED.ordinal())) {
          handler.sendMessage(handler.obtainMessage(EventCode.SEND_DTMF_DELAYED.ordinal()));
        }
      }
    }
  }

  /**
   * Full teardown of the stack, locks, notification and receiver, then stops the service. During a
   * live call it instead keeps the CPU and Wi-Fi awake and marks the stop as pending.
   */
  public void releaseResources() {
    // A live call must not lose its stack. The DISCONNECTED callback calls this method again when
    // stopPending is set.
    if (isCallActive()) {
      if (wakeLock == null || !wakeLock.isHeld()) {
        try {
          PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
          wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CLASS_NAME);
          wakeLock.acquire();
        } catch(Exception e) {
          e.printStackTrace();
        }
      }
      if (wifiLock == null || !wifiLock.isHeld()) {
        try {
          WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
          wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, CLASS_NAME);
          // Not reference counted, so a single release frees the lock however often it was
          // acquired.
          wifiLock.setReferenceCounted(false);
          WifiInfo wifiInfo = wm.getConnectionInfo();
          if (wifiInfo != null) {
            NetworkInfo.DetailedState detState = WifiInfo.getDetailedStateOf(wifiInfo.getSupplicantState());
            // The Wi-Fi lock is taken only when Wi-Fi is connected or getting an address.
            if (detState == NetworkInfo.DetailedState.OBTAINING_IPADDR || detState == NetworkInfo.DetailedState.CONNECTED) {
              if (!wifiLock.isHeld()) wifiLock.acquire();
            }
          }
        } catch(Exception e) {
          e.printStackTrace();
        }
      }
      stopPending = true;
      return;
    }
    // Stops Bluetooth route callbacks before the stack goes away; onCreate makes a new router.
    if (audioRouter != null) {
      audioRouter.stopListening();
      audioRouter.setListener(null);
      audioRouter = null;
    }

    NotificationManager manager = (NotificationManager) getSystemService(
        Context.NOTIFICATION_SERVICE);
    manager.cancel(12364);
    notificationShown = false;
    // Fails and is caught if the receiver is already unregistered.
    try {
      unregisterReceiver(hangupReceiver);
    } catch(Exception e) {
      e.printStackTrace();
    }
    // The account is deleted before libDestroy, while the library it belongs to still exists.
    if (account != null) {
      account.delete();
    }
    // libDestroy shuts down the library, and delete then frees the native endpoint; nulling it
    // makes the next makeCall rebuild everything.
    try {
      endpoint.libDestroy();
    } catch(Exception e) {
      e.printStackTrace();
    }
    try {
      endpoint.delete();
      endpoint = null;
    } catch(Exception e) {
      e.printStackTrace();
    }
    if (wakeLock != null && wakeLock.isHeld()) {
      try {
        wakeLock.release();
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
    if (wifiLock != null && wifiLock.isHeld()) {
      try {
        wifiLock.release();
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
    // Runs only on the full-release path, never while a call is live.
    stopSelf();
  }

  /**
   * Flips SCO routing only when SCO is available and a headset is connected, then re-applies
   * levels for the new route. Otherwise it returns the flag unchanged.
   */
  public boolean toggleSpeakerphone() {
    if (audioRouter.isScoAvailable() && audioRouter.isHeadsetConnected()) {
      speakerphone = !speakerphone;
      audioRouter.setScoEnabled(speakerphone);
      applyAudioLevels();
    }
    return speakerphone;
  }

  /**
   * Flips echo cancellation and applies it to the sound device. If applying fails the flag
   * reverts, and the resulting value is persisted and returned.
   */
  public boolean toggleEchoCancel() {
    echoCancel = !echoCancel;
    if (echoCancel) {
      try {
        endpoint.audDevManager().setEcOptions(200, 0);
      }
      catch(Exception e) {
        echoCancel = false;
        e.printStackTrace();
      }
    }
    else {
      try {
        endpoint.audDevManager().setEcOptions(0, 0);
      }catch(Exception e) {
        echoCancel = true;
        e.printStackTrace();
      }
    }
    prefs.edit().putBoolean("PREF_SIP_ECHO_CANCEL", echoCancel).apply();
    return echoCancel;
  }

  /**
   * Mutes by stopping microphone transmission into each active audio stream and unmutes by
   * starting it again. The returned value is the new muted flag, or false when a stream change
   * throws.
   */
  public boolean toggleTransmit() {
    muted = !muted;
    // Indexes align between the call's media list and the cached call info, so both are read with
    // the same index.
    for (long i = 0; i < callInfo.getMedia().size(); i++) {
      Media m = activeCall.getMedia(i);
      final CallMediaInfo cmi = callInfo.getMedia().get((int)i);
      if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && m != null && cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
        AudioMedia audioMedia = AudioMedia.typecastFromMedia(m);
        try {
          AudDevManager mgr = endpoint.audDevManager();
          if (muted) {
            mgr.getCaptureDevMedia().stopTransmit(audioMedia);
          }
          else {
            mgr.getCaptureDevMedia().startTransmit(audioMedia);
          }
        } catch (Exception e) {
          e.printStackTrace();
          return false;
        }
      }
    }
    return muted;
  }

  /**
   * The loudspeaker toggle is ignored while audio is routed to SCO; after a flip the levels for
   * the new route are applied.
   */
  public boolean toggleSpeaker() {
    if (audioRouter != null && !audioRouter.isScoActive()) {
      speakerOn = !speakerOn;
      audioRouter.setSpeakerphoneOn(speakerOn);
      applyAudioLevels();
    }
    return speakerOn;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  /**
   * Handles the hang-up action from the call notification.
   */
  public class CallHangupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ((action != null) && action.equals("com.bravirio.de.sip.call_hangup")) {
        // hangUp runs as a posted runnable on the handler thread rather than inside onReceive.
        handler.post(new Runnable() {
          @Override
          public void run() {
            SipService.this.hangUp();
          }
        });
      }
    }
  }

  /**
   * Registers for events and the hang-up broadcast, loads the server override and echo setting,
   * starts Bluetooth route tracking, and then builds the SIP stack. The server settings must be
   * loaded before the stack reads them.
   */
  @Override
  public void onCreate() {
    super.onCreate();
    Logger.log("SipService", "Create SIP Service", Logger.LogLevel.OK);
    EventBus.getDefault().register(this);
    if (hangupReceiver == null) {
      try {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bravirio.de.sip.call_hangup");
        hangupReceiver = new CallHangupReceiver();
        // From API 33 the receiver must be declared exported or not; here only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(hangupReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(hangupReceiver, filter);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // A stored server replaces the host and both derived URIs. For host "h" the TLS URI becomes
    // "sip:h;transport=tls" and the format becomes "sip:%1$s@h".
    if (Helpers.isNotEmpty(prefs.getString("SIP_SERVER", null))) {
      ServerConfig.ngnHost = prefs.getString("SIP_SERVER", null);
      ServerConfig.sipTlsUri = TextHelpers.appendTwoAndGet(TextHelpers.builderOf("sip:"), ServerConfig.ngnHost, ";transport=tls");
      ServerConfig.sipUriFormat = TextHelpers.builderOf("sip:%1$s@").append(ServerConfig.ngnHost).toString();
    }
    // Echo cancellation defaults to on when never set.
    echoCancel = prefs.getBoolean("PREF_SIP_ECHO_CANCEL", true);
    if (audioRouter == null) {
      audioRouter = new BluetoothScoManager(getApplicationContext());
      audioRouter.setListener(this);
      audioRouter.startListening();
    }
    boolean isStarted = startSipStack();
    if (isStarted) {
      Logger.log("SipService", "Start SIPStack success: "  + isStarted, Logger.LogLevel.OK);
    } else {
      Logger.log("SipService", "Start SIPStack success: "  + isStarted, Logger.LogLevel.NOK);
    }
  }

  /**
   * START_STICKY asks the system to recreate the service after it is killed.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    //This is treated as a sticky service.
    return START_STICKY;
  }

  /**
   * Unregisters from the EventBus first so no Notice arrives during teardown. releaseResources may
   * stop early and leave the final release to the call's disconnect.
   */
  @Override
  public void onDestroy() {
    EventBus.getDefault().unregister(this);
    releaseResources();
    try {
      // releaseResources may have unregistered the receiver already; the second attempt then
      // throws and is caught.
      unregisterReceiver(hangupReceiver);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    Logger.log("SipService", "Destroyed SipService", Logger.LogLevel.OK);
    Logger.flush(getApplicationContext());
    super.onDestroy();
  }

  /**
   * Any Notice event requests a release, which waits for the current call to end if one is live.
   */
  @Subscribe
  public void onEvent(Notice notice) {
    releaseResources();
  }

  /**
   * Applies an RX level to the capture device and stores it under the key for the current route.
   * Returns the value, or -1 if applying fails, in which case nothing is stored.
   */
  public float setRxLevel(float value) {
    try {
      if ((audioRouter != null) && audioRouter.isScoActive()) {
        endpoint.audDevManager().getCaptureDevMedia().adjustRxLevel(value);
        prefs.edit().putFloat("PREF_SIP_RX_LEVEL_BT", value).apply();
      } else if (speakerOn) {
        endpoint.audDevManager().getCaptureDevMedia().adjustRxLevel(value);
        prefs.edit().putFloat("PREF_SIP_RX_LEVEL_SPEAKER", value).apply();
      } else {
        endpoint.audDevManager().getCaptureDevMedia().adjustRxLevel(value);
        prefs.edit().putFloat("PREF_SIP_RX_LEVEL", value).apply();
      }
    } catch(Exception e) {
      e.printStackTrace();
      return -1.0f;
    }
    return value;
  }

  /**
   * Same route selection and storage as setRxLevel, for the TX level and the TX keys; -1 signals
   * failure.
   */
  public float setTxLevel(float value) {
    try {
      if ((audioRouter != null) && audioRouter.isScoActive()) {
        endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel(value);
        prefs.edit().putFloat("PREF_SIP_TX_LEVEL_BT", value).apply();
      } else if (speakerOn) {
        endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel(value);
        prefs.edit().putFloat("PREF_SIP_TX_LEVEL_SPEAKER", value).apply();
      } else {
        endpoint.audDevManager().getCaptureDevMedia().adjustTxLevel(value);
        prefs.edit().putFloat("PREF_SIP_TX_LEVEL", value).apply();
      }
    } catch (Exception e) {
      e.printStackTrace();
      return -1.0f;
    }
    return value;
  }

  /**
   * Formats the connected time of a live call; it is empty when no call is live or the info cannot
   * be read.
   */
  public String getCallDuration() {
    String currDuration = "";
    if (isCallActive()) {
      try {
        // Hours are sec / 3600, minutes (sec % 3600) / 60 and seconds sec % 60, each padded to two
        // digits. For example, 3725 seconds gives "01:02:05".
        int sec = activeCall.getInfo().getConnectDuration().getSec();
        String hours = String.valueOf(sec / 3600).trim();
        String mins = String.valueOf((sec % 3600) / 60).trim();
        String secs = String.valueOf((sec % 60));
        if (hours.length() < 2) hours = "0" + hours;
        if (mins.length() < 2) mins = "0" + mins;
        if (secs.length() < 2) secs = "0" + secs;
        // Hours are omitted when zero. For example, 75 seconds gives "01:15".
        currDuration = hours.equals("00") ? mins + ":" + secs : hours + ":" + mins + ":" + secs;
      } catch(Exception e) {
        e.printStackTrace();
      }
    }
    return currDuration;
  }

  public ActiveCall getActiveCall() {
    return activeCall;
  }

  public BluetoothScoManager getAudioRouter() {
    return audioRouter;
  }

  /**
   * Reads the stored RX level for the current route, with the same SCO, then loudspeaker, then
   * earpiece order used when setting it.
   */
  public float getRxLevel() {
    if ((audioRouter != null) && audioRouter.isScoActive()) {
      return getLevelPref("PREF_SIP_RX_LEVEL_BT");
    } else if (speakerOn) {
      return getLevelPref("PREF_SIP_RX_LEVEL_SPEAKER");
    } else {
      return getLevelPref("PREF_SIP_RX_LEVEL");
    }
  }

  /**
   * Reads the stored TX level for the current route. Its keys default to 5.0, since only the
   * speaker RX key uses 1.0.
   */
  public float getTxLevel() {
    if ((audioRouter != null) && audioRouter.isScoActive()) {
      return getLevelPref("PREF_SIP_TX_LEVEL_BT");
    } else if (speakerOn) {
      return getLevelPref("PREF_SIP_TX_LEVEL_SPEAKER");
    } else {
      return getLevelPref("PREF_SIP_TX_LEVEL");
    }
  }
}
