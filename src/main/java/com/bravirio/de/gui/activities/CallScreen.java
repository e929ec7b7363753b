/*
 * Runs the in-call screen for an outgoing SIP call whose number arrives in the intent extras.
 * onCreate cleans and formats that number, pauses playing music, wires the widgets and builds a
 * location client. onResume binds SipService; onServiceConnected then hands the service and
 * callHandler to the widgets and either shows the call already in progress or queues START_CALL
 * one second later. callHandler carries CallMessage codes by ordinal, so call start, hang-up,
 * dialpad toggling and hiding the speaker level all pass through one queue shared with the
 * widgets. onPause unbinds, so the bind and START_CALL step repeats on every resume, while
 * subscribed events refresh call and media info.
 */
package com.bravirio.de.gui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationServices;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.events.CallMediaEvent;
import com.bravirio.de.events.Sentinel;
import com.bravirio.de.events.ServiceBindingEvent;
import com.bravirio.de.gui.tasks.LoadContactPhotoTask;
import com.bravirio.de.services.SipService;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.Logger;
import com.bravirio.de.utils.PhoneNumberUtils;
import com.bravirio.de.utils.ScreenLockManager;
import com.bravirio.de.widgets.CallScreenControls;
import com.bravirio.de.widgets.CallScreenInfo;
import com.bravirio.de.widgets.CallScreenMediaControls;
import com.bravirio.de.widgets.Dialpad;
import com.bravirio.de.widgets.ScreenLocker;
import app.text.TextHelpers;


import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.Subscribe;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.pjsip_inv_state;

public class CallScreen extends BaseActivity implements ScreenLockManager.ScreenLockListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * These constants travel as Message.what by ordinal, and callHandler maps codes outside 0 to 6
     * to EXCEPTION, which no case handles; reordering or inserting constants changes what existing
     * senders mean.
     */
    public enum CallMessage {
        HANDLER_CALL_TIMER,
        START_CALL,
        FINISH,
        HIDE_SPEAKER_LEVEL,
        EXCEPTION,
        TOGGLE_DIALPAD,
        FINISH_CALL
    }

    private CallScreenInfo callInfoView;
    private CallScreenControls callControls;
    private CallScreenMediaControls mediaControls;
    private Dialpad dialpad;
    private RelativeLayout dialpadLayout;
    private ImageButton dialpadButton;
    private CardView speakerLevelCard;
    private ProgressBar speakerLevelBar;
    /**
     * Holds bindService's result from onResume and is cleared in onPause or on disconnect, so
     * onPause unbinds only after a successful bind.
     */
    private boolean serviceBound = false;
    private SipService sipService;
    private ScreenLocker screenLocker;
    private ScreenLockManager screenLockManager;

    private String dialedNumber;
    private String remoteName;
    /**
     * Static, so the last call info from a ServiceBindingEvent is shared by every instance of this
     * screen and outlives it; isCallActive reads it.
     */
    private static CallInfo currentCallInfo;
    /**
     * True only while this screen is holding music paused, so toggleMusicPlayback and onDestroy
     * resume only playback that this screen stopped.
     */
    private boolean musicPaused = false;
    private GoogleApiClient apiClient;

    /**
     * Lets the window show over the lock screen, dismiss the keyguard, turn the screen on and keep
     * it on; the lifecycle callbacks call this repeatedly, which addFlags tolerates because it
     * only sets bits.
     */
    private void applyWindowFlags() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }

    /**
     * The music command broadcast toggles in both directions, so the flag picks the direction.
     * Playing music with the flag clear is paused and the flag is set; with the flag set and no
     * music active, the same command resumes playback and clears the flag. Any other combination
     * sends nothing.
     */
    private void toggleMusicPlayback() {
        AudioManager amanager = ((AudioManager) getSystemService(AUDIO_SERVICE));

        Intent intent = new Intent("com.android.music.musicservicecommand");

        if (!musicPaused && amanager.isMusicActive()) {
            intent.putExtra("command", "togglepause");
            sendBroadcast(intent);

            musicPaused = true;
        } else if (musicPaused && !amanager.isMusicActive()) {
            intent.putExtra("command", "togglepause");
            sendBroadcast(intent);

            musicPaused = false;
        }
    }

    private void updateCallInfo(final CallInfo callInfo) {
        if (callInfoView != null && callInfo != null) {
            // FINISH is queued with a 1000 ms delay, so the screen stays up one more second
            // showing the last info.
            boolean ok = callInfoView.onCallInfoChanged(callInfo);
            if (!ok) {
                // Call info could not be applied, close the screen shortly
                callHandler.sendMessageDelayed(callHandler.obtainMessage(CallMessage.FINISH.ordinal()), 1000);
            }
        }
        // Refresh the screen locker for the current call state
        if (screenLockManager != null) screenLockManager.refresh();
    }

    public boolean isCallActive() {
        try {
            // An active SCO route or the speaker makes this report false before the call state is
            // checked; an exception here, such as one caused by a null sipService, is printed and
            // the state check still runs.
            if (sipService.getAudioRouter().isScoActive() || sipService.isSpeakerOn())
                return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Otherwise the call counts as active in the CALLING, EARLY, CONNECTING or CONFIRMED
        // invite states, compared by their SWIG values.
        if (currentCallInfo == null) return false;
        return currentCallInfo.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()
                || currentCallInfo.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()
                || currentCallInfo.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CALLING.swigValue()
                || currentCallInfo.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_EARLY.swigValue();
    }

    /**
     * Both lookups swallow their failures. A missing network, location or geocoder result cannot
     * stop this callback from reaching flushAnalytics.
     */
    @Override
    public void onConnected(final Bundle activityInfo) {

        boolean networkIsConnected = false;

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            networkIsConnected = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
        } catch (Exception ex) {
            // Ignore potential Null
        }

        // Check by location
        try {
            FusedLocationProviderApi manager = LocationServices.FusedLocationApi;
            Objects.requireNonNull(manager);

            Location loc;

            // A failed getLastLocation leaves loc null; the coordinate read below then throws into
            // the outer catch, so no geocoding happens.
            try {
                loc = manager.getLastLocation(apiClient);
            } catch (Exception ex) {
                loc = null;
            }

            Geocoder gcd = new Geocoder(getApplicationContext(), Locale.getDefault());
            // Only one address is requested; an empty list makes get(0) throw into the same outer
            // catch.
            List<Address> list = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
            String tmp = list.get(0).getCountryCode();

            if (com.bravirio.de.utils.Helpers.isNotEmpty(tmp) && !AppPreferences.getCountry2LetterCode().equalsIgnoreCase(tmp)) {
                AppPreferences.getCountry3LetterCode().equalsIgnoreCase(tmp);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        com.bravirio.de.utils.Helpers.flushAnalytics();
    }

    /*
     * Handler for call setup, teardown and speaker level display
     */
    private final Handler callHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // msg.what indexes CallMessage by ordinal, and anything outside the range becomes
            // EXCEPTION, which has no case and is ignored; for example what 7 lies past the seven
            // constants and is dropped.
            switch (CallMessage.values()[(msg.what >= 0 && msg.what < CallMessage.values().length) ? msg.what : CallMessage.EXCEPTION.ordinal()]) {
                case START_CALL:
                    // Handling a START_CALL removes it from the queue, so a second START_CALL
                    // still pending means a newer request exists; only the last of several queued
                    // requests places the call.
                    if (!hasMessages(CallMessage.START_CALL.ordinal()))
                        sipService.makeCall(dialedNumber, remoteName);
                    break;

                case HIDE_SPEAKER_LEVEL:
                    speakerLevelCard.setVisibility(View.GONE);
                    break;

                case FINISH_CALL:
                    // A START_CALL that is still waiting means the call was never placed, so it is
                    // removed and the screen finishes. The hang-up below then runs in either case
                    // whenever sipService is set, after the info view's paymentPending is set.
                    if (hasMessages(CallMessage.START_CALL.ordinal())) {
                        removeMessages(CallMessage.START_CALL.ordinal());

                        finish();
                    }
                    if (sipService != null) {
                        callInfoView.paymentPending = true;
                        try {
                            sipService.hangUp();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    break;

                case FINISH:
                    finish();
                    break;

                case TOGGLE_DIALPAD:
                    // Falls through into HANDLER_CALL_TIMER, whose case only breaks.
                    dialpad.toggleVisibility(dialpadLayout);

                case HANDLER_CALL_TIMER:
                    break;
            }

        }
    };

    @Override
    public void onBackPressed() {
        // Back first closes the media controls, then the dialpad, and only at the third level ends
        // the call or leaves the screen.
        if (mediaControls.getVisibility() == View.VISIBLE) {
            mediaControls.setVisibility(View.GONE);
        } else if (dialpadLayout.getVisibility() == View.VISIBLE) {
            dialpad.toggleVisibility(dialpadLayout);
        } else {
            if (sipService != null && serviceBound) {
                final boolean callActive = sipService.isCallActive();

                if (callActive) {
                    // An active call is hung up, pending start and timer messages are dropped, and
                    // FINISH closes the screen one second later.
                    sipService.hangUp();

                    callHandler.removeMessages(CallMessage.START_CALL.ordinal());
                    callHandler.removeMessages(CallMessage.HANDLER_CALL_TIMER.ordinal());

                    callHandler.sendMessageDelayed(callHandler.obtainMessage(CallMessage.FINISH.ordinal()), 1000);
                } else {
                    // Without an active call, the pending START_CALL is cancelled so that leaving
                    // the screen does not place a call afterwards.
                    callHandler.removeMessages(CallMessage.START_CALL.ordinal());
                    super.onBackPressed();
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyWindowFlags();

        setContentView(R.layout.activity_call_screen);

        // Get the number for outgoing call
        Bundle extras = getIntent().getExtras();

        // Without a non-empty outgoing number the activity finishes at once, and none of the
        // widgets, the locker or apiClient are set up.
        if (extras != null && com.bravirio.de.utils.Helpers.isNotEmpty(extras.getString(IntentExtra.EXTRA_NUMBER_OUTGOING_CALL.toString()))) {
            toggleMusicPlayback();

            // Every character except digits and '+' is removed before formatting; for example "+49
            // (30) 1234-56" becomes "+4930123456".
            String number = extras.getString(IntentExtra.EXTRA_NUMBER_OUTGOING_CALL.toString()).replaceAll("[^0-9+]", "");
            dialedNumber = PhoneNumberUtils.formatNumberDefault(number);

            Logger.log("CallScreen", TextHelpers.builderOf("SipCall: ").append(dialedNumber).toString(), Logger.LogLevel.OK);

            remoteName = extras.getString(IntentExtra.EXTRA_NAME_OUTGOING_CALL.toString());

            // Load contactImage if there is one
            ImageView contactImage = (ImageView) findViewById(R.id.contactImage);
            new LoadContactPhotoTask(getApplicationContext(), contactImage, dialedNumber, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Init the screenLocker
            screenLocker = (ScreenLocker) findViewById(R.id.lockerOverlay);
            screenLocker.setActivity(this);

            // Init the ScreenLockManager
            screenLockManager = new ScreenLockManager(this, this, screenLocker);
            screenLockManager.start();
            takeKeyEvents(true);

            callInfoView = (CallScreenInfo) findViewById(R.id.callScreenInfo);

            callControls = (CallScreenControls) findViewById(R.id.callScreenControls);

            dialpad = (Dialpad) findViewById(R.id.dialPad);
            dialpadLayout = (RelativeLayout) findViewById(R.id.dialpadLayout);

            dialpadButton = (ImageButton) findViewById(R.id.dialpadFab);
            // The dialpad button goes through callHandler instead of toggling directly, so the
            // toggle is ordered with other queued call messages.
            dialpadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callHandler.sendEmptyMessage(CallMessage.TOGGLE_DIALPAD.ordinal());
                }
            });

            mediaControls = (CallScreenMediaControls) findViewById(R.id.callScreenMediaControls);
            speakerLevelCard = (CardView) findViewById(R.id.cvSpeakerLevel);
            speakerLevelBar = (ProgressBar) findViewById(R.id.pbSpeakerLevel);

            findViewById(R.id.buttonSettings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mediaControls.updateControls();
                    mediaControls.setVisibility(View.VISIBLE);
                }
            });



            synchronized (this) {
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
                builder.addConnectionCallbacks(this);
                builder.addOnConnectionFailedListener(this);
                builder.addApi(LocationServices.API);
                apiClient = builder.build();
            }
        } else finish();
    }

    @Override
    protected void onDestroy() {
        // The lock manager is stopped and its delay zeroed before super.onDestroy, and music this
        // screen paused is resumed through the same toggle.
        if (screenLockManager != null) {
            screenLockManager.stop();
            screenLockManager.setDelay(0);
        }

        if (musicPaused) toggleMusicPlayback();

        super.onDestroy();

        applyWindowFlags();
    }

    @Subscribe
    public void onEvent(ServiceBindingEvent ev) {
        try {
            // Any exception from getInfo or the view updates is printed and the views keep their
            // previous state; callControls is updated through post, so that change runs on the UI
            // thread.
            final CallInfo callInfo = ev.binding.getInfo();

            currentCallInfo = callInfo;

            updateCallInfo(callInfo);
            callControls.post(new Runnable(){
                @Override public void run() { callControls.onCallInfoChanged(callInfo); }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys are consumed by returning true even without a service, so here they
                // never reach the default volume handling. Each press moves the receive level by
                // one within 0 to 10 and shows it on a bar of 0 to 100; for example level 7 plus
                // one gives 8 and progress 80.
                if (sipService == null) return true;
                speakerLevelCard.setVisibility(View.VISIBLE);
                // Removing the pending hide before queuing a new one restarts the one-second timer
                // on every press.
                callHandler.removeMessages(CallMessage.HIDE_SPEAKER_LEVEL.ordinal());

                float levelUP = sipService.getRxLevel() + 1.0f;
                if (levelUP > 10.0f) levelUP = 10f;
                // The bar shows the value setRxLevel returns, cast to int, not the level that was
                // requested.
                final int levelUP2 = (int) sipService.setRxLevel(levelUP);
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        speakerLevelBar.setMax(100);
                        speakerLevelBar.setProgress(levelUP2*10);

                        if(mediaControls != null) mediaControls.setSpeakerLevel(levelUP2);
                    }
                });
                callHandler.sendMessageDelayed(callHandler.obtainMessage(CallMessage.HIDE_SPEAKER_LEVEL.ordinal()), 1000);

                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (sipService == null) return true;
                speakerLevelCard.setVisibility(View.VISIBLE);
                callHandler.removeMessages(CallMessage.HIDE_SPEAKER_LEVEL.ordinal());

                float levelDOWN = sipService.getRxLevel() - 1.0f;
                if (levelDOWN < 0f) levelDOWN = 0f;
                final int levelDOWN2 = (int) sipService.setRxLevel(levelDOWN);
                runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        speakerLevelBar.setMax(100);
                        speakerLevelBar.setProgress(levelDOWN2*10);

                        if(mediaControls != null) mediaControls.setSpeakerLevel(levelDOWN2);
                    }

                });
                callHandler.sendMessageDelayed(callHandler.obtainMessage(CallMessage.HIDE_SPEAKER_LEVEL.ordinal()), 1000);

                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConnectionSuspended(int cause) {}


    @Override
    protected void onPause() {
        super.onPause();

        applyWindowFlags();

        // Unbinding on pause pairs with the bind in onResume, so each return to the screen rebinds
        // and runs onServiceConnected again.
        callHandler.removeMessages(CallMessage.HANDLER_CALL_TIMER.ordinal());

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        if (screenLocker != null) screenLocker.cancelTimer();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        applyWindowFlags();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(getApplicationContext(), SipService.class);
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

        applyWindowFlags();
    }

    @Override
    protected void onStart() {
        super.onStart();

        applyWindowFlags();

        try {
            // apiClient is null when onCreate finished early, and the catch also absorbs that
            // case.
            apiClient.connect();
        } catch (Exception ex) {
            // ignore
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        applyWindowFlags();

        if (screenLocker != null) screenLocker.cancelTimer();

        try {
            apiClient.disconnect();
        } catch (Exception ex) {
            // ignore
        }
    }

    @Subscribe
    public void onEvent(CallMediaEvent ev) {
        // Media changes reach callControls through post, so they are applied on the UI thread.
        callControls.post(new Runnable(){
            @Override public void run() { callControls.onMediaInfoChanged(ev.mediaInfo); }
        });

        // Refresh the screen locker for the current call state
        if (screenLockManager != null) screenLockManager.refresh();
    }

    @Subscribe
    public void onEvent(Sentinel ev) {
        // A Sentinel event restarts SipService by stopping it and starting it again.
        stopService(new Intent(this, SipService.class));
        startService(new Intent(this, SipService.class));
    }

    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            applyWindowFlags();

            SipService.LocalBinder binder = (SipService.LocalBinder) service;
            sipService = binder.getService();

            callInfoView.bind(sipService, CallScreen.this, remoteName, dialedNumber);
            // callHandler is shared with the controls, which is why CallMessage ordinals must stay
            // stable.
            callControls.setCallback(sipService, callHandler);
            mediaControls.setService(sipService, CallScreen.this);
            dialpad.setService(sipService);

            serviceBound = true;


            // A call already in progress, for example when the screen returns after a pause, is
            // only displayed and sent HANDLER_CALL_TIMER, whose case does nothing. Otherwise
            // START_CALL is queued one second out, and the pending-message check in callHandler
            // turns START_CALL messages still queued together into a single call.
            if (sipService.isCallActive()) {
                Call call = sipService.getActiveCall();
                try {
                    updateCallInfo(call.getInfo());

                    Message msg = callHandler.obtainMessage(CallMessage.HANDLER_CALL_TIMER.ordinal());
                    callHandler.sendMessage(msg);
                } catch (Exception ex) {
                    ex.toString();
                    ex.printStackTrace();
                }
            } else {
                callHandler.sendMessageDelayed(
                        callHandler.obtainMessage(CallMessage.START_CALL.ordinal()), 1000);
            }

        }
    };

    /* ------------------------------------------------------------------------------
        GOOGLE API CALLBACKS
    ------------------------------------------------------------------------------ */
    @Override public void onConnectionFailed(ConnectionResult result) {}

}
