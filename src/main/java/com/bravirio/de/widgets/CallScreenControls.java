/*
 * Row of in-call buttons (hang up, dialpad, speaker, mute, Bluetooth) whose icons follow the
 * call's audio state. Clicks do nothing until the host calls setCallback. Hang-up and dialpad
 * clicks become Handler messages keyed by CallScreen.CallMessage ordinals; speaker, mute and
 * Bluetooth clicks toggle the SipService and redraw from the flag it returns. onFinishInflate
 * hides the audio buttons, onMediaInfoChanged reveals them and syncs them with the service once
 * audio is active, and onCallInfoChanged hides everything when the call disconnects.
 */
package com.bravirio.de.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravirio.de.gui.activities.CallScreen;
import com.bravirio.de.services.SipService;
import com.bravirio.de.sip.R;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class CallScreenControls extends FrameLayout implements View.OnClickListener {

    /**
     * Both stay null until setCallback; every click path checks them and silently does nothing
     * while they are null.
     */
    private SipService service;
    private Handler handler;

    private LinearLayout clearCallButton;
    private LinearLayout dialpadButton;
    private LinearLayout speakerButton;
    private LinearLayout muteButton;
    private LinearLayout bluetoothButton;

    private ImageView speakerView;
    private ImageView muteView;
    private ImageView bluetoothView;
    public ImageView dialpadView;

    private TextView dialpadText;
    private TextView bluetoothText;
    private TextView speakerText;
    private TextView muteText;

    /**
     * On/off icon pairs loaded once in the constructor; the set*State methods swap between them.
     */
    private final Drawable muteOnDrawable;
    private final Drawable muteOffDrawable;
    private final Drawable speakerOnDrawable;
    private final Drawable speakerOffDrawable;
    private final Drawable bluetoothOnDrawable;
    private final Drawable bluetoothOffDrawable;
    private final Drawable dialpadOnDrawable;
    public final Drawable dialpadOffDrawable;

    /**
     * Inflates the layout with this view as root so the children are attached directly, then loads
     * the icons by numeric resource id. The child views are looked up later, in onFinishInflate.
     */
    public CallScreenControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.call_screen_controls, this, true);
        muteOnDrawable = context.getResources().getDrawable(2131165681);
        muteOffDrawable = context.getResources().getDrawable(2131165679);
        speakerOnDrawable = context.getResources().getDrawable(2131165717);
        speakerOffDrawable = context.getResources().getDrawable(2131165716);
        bluetoothOnDrawable = context.getResources().getDrawable(2131165633);
        bluetoothOffDrawable = context.getResources().getDrawable(2131165632);
        dialpadOnDrawable = context.getResources().getDrawable(2131165640);
        dialpadOffDrawable = context.getResources().getDrawable(2131165639);
    }

    public void setCallback(SipService service, Handler handler) {
        this.service = service;
        this.handler = handler;
    }

    /**
     * Same pattern as setMuteState and setSpeakerState: ON and OFF both make icon, label and
     * button visible and then differ only in icon and circle background, while DISABLED removes
     * all three from the layout with GONE. Calling it before onFinishInflate would dereference
     * null views.
     */
    private void setBluetoothState(ControlState state) {
        switch (state) {
            case ON:
            case OFF:
                bluetoothView.setVisibility(View.VISIBLE);
                bluetoothText.setVisibility(VISIBLE);
                bluetoothButton.setVisibility(VISIBLE);
                switch (state) {
                    case ON:
                        bluetoothView.setImageDrawable(bluetoothOnDrawable);
                        bluetoothView.setBackgroundResource(R.drawable.background_white_circle);
                        break;
                    case OFF:
                        bluetoothView.setImageDrawable(bluetoothOffDrawable);
                        bluetoothView.setBackgroundResource(R.drawable.shape_circle_white);
                        break;
                }
                break;
            case DISABLED:
                bluetoothView.setVisibility(View.GONE);
                bluetoothText.setVisibility(GONE);
                bluetoothButton.setVisibility(GONE);
                break;
        }
    }

    private void setMuteState(ControlState state) {
        switch (state) {
            case ON:
            case OFF:
                muteView.setVisibility(View.VISIBLE);
                muteText.setVisibility(VISIBLE);
                muteButton.setVisibility(VISIBLE);
                switch (state) {
                    case ON:
                        muteView.setImageDrawable(muteOnDrawable);
                        muteView.setBackgroundResource(R.drawable.background_white_circle);
                        break;
                    case OFF:
                        muteView.setImageDrawable(muteOffDrawable);
                        muteView.setBackgroundResource(R.drawable.shape_circle_white);
                        break;
                }
                break;
            case DISABLED:
                muteView.setVisibility(View.GONE);
                muteText.setVisibility(GONE);
                muteButton.setVisibility(GONE);
                break;
        }
    }

    private void setSpeakerState(ControlState state) {
        switch (state) {
            case ON:
            case OFF:
                speakerView.setVisibility(View.VISIBLE);
                speakerText.setVisibility(VISIBLE);
                speakerButton.setVisibility(VISIBLE);
                switch (state) {
                    case ON:
                        speakerView.setImageDrawable(speakerOnDrawable);
                        speakerView.setBackgroundResource(R.drawable.background_white_circle);
                        break;
                    case OFF:
                        speakerView.setImageDrawable(speakerOffDrawable);
                        speakerView.setBackgroundResource(R.drawable.shape_circle_white);
                        break;
                }
                break;
            case DISABLED:
                speakerView.setVisibility(View.GONE);
                speakerText.setVisibility(GONE);
                speakerButton.setVisibility(GONE);
                break;
        }
    }

    /**
     * Acts only on the disconnected state; a null info or any other state leaves the controls as
     * they are.
     */
    public void onCallInfoChanged(CallInfo info) {
        if (info != null && info.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue()) {
            setSpeakerState(ControlState.DISABLED);
            setMuteState(ControlState.DISABLED);
            setBluetoothState(ControlState.DISABLED);
            dialpadView.setVisibility(View.GONE);
            dialpadText.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the hang-up button's space in the layout while
            // hiding it.
            clearCallButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * Sets both the clickable flag and the look. Enabling shows all three audio buttons as OFF
     * whatever the real service state is, so a caller that knows the state, like
     * onMediaInfoChanged, must set ON afterwards. Example: setControlsEnabled(false) hides
     * speaker, mute and Bluetooth and makes them unclickable.
     */
    public void setControlsEnabled(boolean enabled) {
        speakerButton.setEnabled(enabled);
        muteButton.setEnabled(enabled);
        bluetoothButton.setEnabled(enabled);

        setSpeakerState(enabled ? ControlState.OFF : ControlState.DISABLED);
        setMuteState(enabled ? ControlState.OFF : ControlState.DISABLED);
        setBluetoothState(enabled ? ControlState.OFF : ControlState.DISABLED);

    }

    /**
     * Reacts only to audio media that is active or on remote hold; other media types and statuses
     * are ignored. Everything is first reset to OFF through setControlsEnabled(true), then each
     * control is overwritten from the service, so without a service all three stay visible as OFF.
     */
    public void onMediaInfoChanged(CallMediaInfo info) {
        if (info != null && info.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO && (info.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE || info.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
            setControlsEnabled(true);
            if (service != null) {
                if (service.isMuted()) {
                    setMuteState(ControlState.ON);
                } else {
                    setMuteState(ControlState.OFF);
                }
                if (service.isSpeakerOn()) {
                    setSpeakerState(ControlState.ON);
                } else {
                    setSpeakerState(ControlState.OFF);
                }
                // Bluetooth is offered only when an audio router exists and a Bluetooth headset is
                // connected. Otherwise the button is hidden.
                if (service.getAudioRouter() != null && service.getAudioRouter().isHeadsetConnected()) {
                    if (service.getAudioRouter().isScoActive()) {
                        setBluetoothState(ControlState.ON);
                    } else {
                        setBluetoothState(ControlState.OFF);
                    }
                } else {
                    setBluetoothState(ControlState.DISABLED);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Hang-up and dialpad send only the ordinal of a CallMessage, so the receiving Handler
        // must read msg.what as that ordinal.
        switch (v.getId()) {
            case R.id.clearCallButton:
                if (handler != null) {
                    handler.sendEmptyMessage(CallScreen.CallMessage.FINISH_CALL.ordinal());
                }
                break;
            case R.id.dialpadButton:
                if (handler != null) {
                    handler.sendEmptyMessage(CallScreen.CallMessage.TOGGLE_DIALPAD.ordinal());
                }
                break;
            // Each toggle returns the new state and the icon is drawn from that return value, so
            // it shows what the service reports after the toggle rather than just flipping the old
            // icon.
            case R.id.speakerButton:
                if (service != null) {
                    if (service.toggleSpeaker()) {
                        setSpeakerState(ControlState.ON);
                    } else {
                        setSpeakerState(ControlState.OFF);
                    }
                }
                break;
            case R.id.muteButton:
                if (service != null) {
                    if (service.toggleTransmit()) {
                        setMuteState(ControlState.ON);
                    } else {
                        setMuteState(ControlState.OFF);
                    }
                }
                break;
            // The Bluetooth icon follows the boolean returned by service.toggleSpeakerphone.
            case R.id.bluetoothButton:
                if (service != null) {
                    if (service.toggleSpeakerphone()) {
                        setBluetoothState(ControlState.ON);
                    } else {
                        setBluetoothState(ControlState.OFF);
                    }
                }
                break;
        }
    }

    /**
     * Child views can be found only once inflation has finished. setControlsEnabled(false) must
     * come after the lookups because it touches the buttons, and it keeps the audio buttons hidden
     * until onMediaInfoChanged sees active audio.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        clearCallButton = findViewById(R.id.clearCallButton);
        dialpadButton = findViewById(R.id.dialpadButton);
        speakerButton = findViewById(R.id.speakerButton);
        muteButton = findViewById(R.id.muteButton);
        bluetoothButton = findViewById(R.id.bluetoothButton);
        speakerView = findViewById(R.id.speakerView);
        muteView = findViewById(R.id.muteView);
        bluetoothView = findViewById(R.id.bluetoothView);
        dialpadView = findViewById(R.id.dialpadView);
        dialpadText = findViewById(R.id.dialpadText);
        bluetoothText = findViewById(R.id.bluetoothText);
        speakerText = findViewById(R.id.speakerText);
        muteText = findViewById(R.id.muteText);

        setControlsEnabled(false);
        clearCallButton.setOnClickListener(this);
        dialpadButton.setOnClickListener(this);
        speakerButton.setOnClickListener(this);
        muteButton.setOnClickListener(this);
        bluetoothButton.setOnClickListener(this);
    }

    /**
     * ON and OFF differ only in icon and background; DISABLED hides the control together with its
     * label and button.
     */
    public enum ControlState {
        ON, OFF, DISABLED
    }
}
