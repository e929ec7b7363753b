package com.bravirio.de.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.bravirio.de.services.SipService;

public class BluetoothScoManager {

    private static final String TAG = "com.bravirio.de.utils.i";

    public interface AudioStateListener {
    }

    /**
     * BroadcastReceiver for intermediate states when setBluetoothScoOn
     * is enabled / disabled.
     */
    private BroadcastReceiver scoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int state = -1;
            if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
                // Bluetooth
                state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                // Re-applies the latest request on each update, so routing follows setScoEnabled
                // even when the link comes up later. Only CONNECTED and DISCONNECTED change
                // scoConnected; other states, or -1 without the extra, still reach the listener.
                audioManager.setBluetoothScoOn(scoRequested);
                if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    scoConnected = true;
                } else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED) {
                    scoConnected = false;
                }
                // Casts to SipService, so setListener must receive a SipService; other
                // implementations fail here.
                if(listener != null){
                    ((SipService) listener).restoreAudioLevels(state);
                }
            }
        }
    };
    protected Context context;
    private AudioManager audioManager;
    protected BluetoothAdapter bluetoothAdapter;
    private boolean scoConnected = false;
    private boolean scoRequested = false;
    protected AudioStateListener listener;

    public BluetoothScoManager(Context _context) {
        context = _context;
        audioManager = (AudioManager) context.getSystemService(
                Context.AUDIO_SERVICE);

        if (bluetoothAdapter == null) {
            try {
                // A RuntimeException leaves bluetoothAdapter null, so the availability checks
                // return false.
                bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            } catch (RuntimeException e) {}
        }
    }

    /**
     * Checks if the phone contains one or more paired Bluetooth SCO headsets.
     *
     * Any paired Bluetooth device offering the render service or with the class
     * AUDIO_VIDEO_HANDSFREE, AUDIO_VIDEO_CAR_AUDIO or AUDIO_VIDEO_WEARABLE_HEADSET
     * is taken as a possible bluetooth SCO device.
     */

    public boolean isScoAvailable() {
        try {
            if(bluetoothAdapter == null){
                return false;
            }
            boolean foundBluetoothScoDevice = false;

            if(bluetoothAdapter.isEnabled()) {
                // Walk through all the paired devices to see if there's a
                // SCO device paired
                for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                    BluetoothClass bluetoothClass = device.getBluetoothClass();

                    if(bluetoothClass == null){
                        continue;
                    }
                    int deviceClass = bluetoothClass.getDeviceClass();


                    if (bluetoothClass.hasService(BluetoothClass.Service.RENDER) ||
                            deviceClass == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE ||
                            deviceClass == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO ||
                            deviceClass == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET
                            ) {
                        foundBluetoothScoDevice = true;
                        break;
                    }
                }
            }

            // Needs an enabled adapter, a paired audio-type device and platform SCO support
            // outside a call; any exception, such as a missing permission, gives false.
            return foundBluetoothScoDevice && audioManager.isBluetoothScoAvailableOffCall();

        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public AudioManager getAudioManager(){
        return audioManager;
    }


    public boolean isHeadsetConnected(){
        try{

            if(bluetoothAdapter != null){
                return bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Whether Bluetooth SCO audio was requested and the SCO audio
     * connection is established.
     */
    public boolean isScoActive() {
        return scoConnected && scoRequested;
    }

    public void startListening() {
        context.registerReceiver(scoReceiver, new IntentFilter(
                AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    }

    public void setListener(AudioStateListener listener) {
        this.listener = listener;

    }

    /**
     * Enable/disable Bluetooth SCO (synchronous connection oriented audio)
     * for calls.
     *
     * @param enable Enable or disable the Bluetooth audio
     */

    public void setScoEnabled(boolean enable) {
        boolean state = audioManager.isBluetoothScoOn();

        // Stored first so the receiver applies it when the asynchronous broadcast arrives.
        scoRequested = enable;

        // Starting or stopping only begins the change; scoConnected updates later in the receiver.
        // If the link already matches, only the routing flag is set.
        if (enable != scoConnected) {
            if (enable) {
                audioManager.startBluetoothSco();
            } else {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            }
        } else  {
            if (enable != audioManager.isBluetoothScoOn()) {
                // Toggle if the state isn't already in the right state.
                audioManager.setBluetoothScoOn(enable);
            }
        }
    }

    /**
     * Toggle Speakerphone mode. If bluetooth SCO is active, speaker state
     * cannot be toggled.
     *
     * @param enable Whether to route audio to the built-in speaker.
     * @return true if the speaker was turned on.
     */


    public boolean setSpeakerphoneOn(boolean enable) {
        boolean changedState = false;
        // Returns true only when turning the speaker on; turning it off returns false, and nothing
        // changes while SCO is active.
        if (!isScoActive()) {
            audioManager.setSpeakerphoneOn(enable);
            changedState = enable;
        }
        return changedState;
    }

    public void stopListening(){
        try {
            // Errors are swallowed, so calling this twice or before startListening does not throw.
            context.unregisterReceiver(scoReceiver);
        }catch(Exception e){

        }
    }
}
