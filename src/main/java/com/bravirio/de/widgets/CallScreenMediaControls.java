/*
 * Panel for setting the call's speaker (rx) and microphone (tx) levels and echo cancellation.
 * setService loads the current values from SipService and only then attaches the listeners. The
 * sliders work in tenths: labels follow the progress live, and a level is sent to the service when
 * the user lets go. The save button only hides the panel.
 */
package com.bravirio.de.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bravirio.de.gui.activities.CallScreen;
import com.bravirio.de.services.SipService;
import com.bravirio.de.sip.R;

public class CallScreenMediaControls extends FrameLayout implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private Context context;
    private SeekBar speakerSeekBar;
    private SeekBar microSeekBar;
    private TextView headlineView;
    private TextView speakerLevelText;
    private TextView microLevelText;
    private Button saveButton;
    private CheckBox echoCancellationBox;
    private SipService service;
    private float speakerLevel;
    private float microLevel;

    public CallScreenMediaControls(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.call_screen_media_controls, this, true);
    }

    /**
     * updateControls runs before the listeners are attached, so setting the initial progress and
     * checkbox does not set off service calls such as toggleEchoCancel.
     */
    public void setService(SipService service, CallScreen activity) {
        this.service = service;
        updateControls();
        speakerSeekBar.setOnSeekBarChangeListener(this);
        microSeekBar.setOnSeekBarChangeListener(this);
        saveButton.setOnClickListener(this);
        echoCancellationBox.setOnCheckedChangeListener(this);
    }

    /**
     * Does nothing without a service or an audio router. The headline checks Bluetooth first, then
     * speaker, then falls back to the default. A level maps to progress times ten, and the cast
     * truncates: 1.5 gives progress 15, and 1.25 gives 12.
     */
    public void updateControls() {
        if (service != null && service.getAudioRouter() != null) {
            if (service.getAudioRouter().isScoActive()) {
                headlineView.setText(R.string.bluetooth_settings);
            } else if (service.isSpeakerOn()) {
                headlineView.setText(R.string.speaker_settings);
            } else {
                headlineView.setText(R.string.ab_settings);
            }
            speakerLevel = service.getRxLevel();
            microLevel = service.getTxLevel();
            echoCancellationBox.setChecked(service.isEchoCancelEnabled());
            String speakerLevelTextValue = Float.toString(speakerLevel);
            String microLevelTextValue = Float.toString(microLevel);
            speakerSeekBar.setProgress((int) (speakerLevel * 10));
            microSeekBar.setProgress((int) (microLevel * 10));
            speakerLevelText.setText(speakerLevelTextValue);
            microLevelText.setText(microLevelTextValue);
        }
    }

    /**
     * Example: 2 sets the label to 2.0 and the progress to 20; when the progress changes,
     * setProgress also reaches onProgressChanged, which stores 2.0 again.
     */
    public void setSpeakerLevel(int speakerLevel) {
        this.speakerLevel = speakerLevel;
        String speakerLevelTextValue = Float.toString(speakerLevel);
        speakerLevelText.setText(speakerLevelTextValue);
        speakerSeekBar.setProgress(speakerLevel * 10);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.sbSpeakerLevel:
                speakerLevel = (float) progress / 10;
                String speakerLevelTextValue = Float.toString(speakerLevel);
                speakerLevelText.setText(speakerLevelTextValue);
                break;
            case R.id.sbMicroLevel:
                microLevel = (float) progress / 10;
                String microLevelTextValue = Float.toString(microLevel);
                microLevelText.setText(microLevelTextValue);
                break;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (service != null) {
            switch (seekBar.getId()) {
                case R.id.sbSpeakerLevel:
                    service.setRxLevel(speakerLevel);
                    break;
                case R.id.sbMicroLevel:
                    service.setTxLevel(microLevel);
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (service != null) {
            boolean enabled = service.toggleEchoCancel();
            echoCancellationBox.setChecked(enabled);
        }
    }

    @Override
    public void onClick(View v) {
        setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        speakerSeekBar = findViewById(R.id.sbSpeakerLevel);
        microSeekBar = findViewById(R.id.sbMicroLevel);
        headlineView = findViewById(R.id.tvHeadline);
        speakerLevelText = findViewById(R.id.tvSpeakerLevel);
        microLevelText = findViewById(R.id.tvMicroLevel);
        saveButton = findViewById(R.id.btSave);
        echoCancellationBox = findViewById(R.id.cbEchoCancellation);
    }
}
