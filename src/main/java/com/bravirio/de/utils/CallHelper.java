/*
 * Drives an outgoing call. The constructor stores the number, the name and a call-type label, and
 * for in-app calls it checks connectivity at once. With no network it shows a settings dialog;
 * otherwise it asks for RECORD_AUDIO and, once that passes, opens CallScreen with number and name
 * extras. Each outcome is logged through SendGaCallTask on the thread pool and ends with a
 * FinishReasonEvent on the EventBus. startCallFlow and CallMessageHandler enter the same flow from
 * a permission result or a handler message.
 */
package com.bravirio.de.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.core.PermissionType;
import com.bravirio.de.events.FinishReasonEvent;
import com.bravirio.de.gui.activities.CallScreen;
import com.bravirio.de.gui.dialogs.NetworkSettingsDialog;
import com.bravirio.de.gui.tasks.SendGaCallTask;
import com.bravirio.de.sip.R;

import org.greenrobot.eventbus.EventBus;

public class CallHelper {

    private static final String TAG = "com.bravirio.de.utils.e";
    private final Activity activity;
    private final Context context;
    private final String number;
    private final String name;
    private final String callType;

    public CallHelper(Activity activity, String name, String number, boolean isOutOfApp) {
        new CallMessageHandler();
        this.activity = activity;
        context = activity.getApplicationContext();
        this.number = number;
        this.name = name;
        // This label is sent with every SendGaCallTask this helper starts, so logs can tell the
        // two entry points apart.
        this.callType = isOutOfApp ? "Call out of app" : "Call from app";
        // For out-of-app calls nothing starts here; the caller must call checkNetworkAndCall or
        // startCallFlow.
        if (!isOutOfApp)
            checkNetworkAndCall();
    }

    /**
     * Send the call status of the call in GA
     * @param callStatus - call status of the call
     */
    static void logCallStatus(CallHelper callHelper, String callStatus) {
        // This takes the helper explicitly because it is static, which lets the inner handler pass
        // CallHelper.this.
        AsyncTask<Void, Void, Boolean> sendGaCallTask = new SendGaCallTask(callHelper.context, callHelper.number, callHelper.callType, callStatus);
        sendGaCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Start call screen after permissions are given
     */
    private void startCallScreen() {
        // The screen opens only when PermissionUtils.requestPermissions returns false for the
        // microphone. Otherwise nothing is started or logged here, and the flow can continue later
        // through startCallFlow.
        if (!PermissionUtils.requestPermissions(activity, null, new String[]{Manifest.permission.RECORD_AUDIO}, R.string.permissions_make_call_micro_text, 0, false, true)) {
            Intent intent = new Intent(activity.getApplicationContext(), CallScreen.class);
            intent.putExtra(IntentExtra.EXTRA_NUMBER_OUTGOING_CALL.toString(), number);
            intent.putExtra(IntentExtra.EXTRA_NAME_OUTGOING_CALL.toString(), name);
            activity.startActivity(intent);
            // Log success
            (new SendGaCallTask(context, PhoneNumberUtils.formatNumberDefault(number), callType, "Success")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            // The success log sends the number formatted by PhoneNumberUtils.formatNumberDefault,
            // while the cancel paths send it as given.
            postFinishPrepareEvent();
        }
    }

    public boolean startCallFlow(final int permKeyInt) {
        // The group permission request is sent before the check, whatever key is passed.
        PermissionUtils.requestPermissionsForGroup(context, 0);
        final PermissionType permKey = PermissionType.fromIndex(permKeyInt);
        // Only the key with ordinal 0 is handled. It returns true even when the microphone is
        // still missing and a FINISH_MISSING_PERMISSION event is posted instead; other keys return
        // false.
        if (permKey.ordinal() == 0) {
            if (PermissionUtils.hasAllPermissions(context, new String[]{Manifest.permission.RECORD_AUDIO})) {
                startCallScreen();
            } else {
                // error to activity for no permission
                EventBus.getDefault().post(new FinishReasonEvent(FinishReasonEvent.Reason.FINISH_MISSING_PERMISSION));
            }
            return true;
        }
        return false;
    }

    /**
     * Checks if network is available, if so it starts the CallScreen activity otherwise shows settings notification
     */
    public void checkNetworkAndCall() {
        // The dialog, the "Cancel network" log and the finish event all come before any permission
        // request, so without a network the user is never asked for the microphone.
        if (!AppUtils.isNetworkConnected(context)) {
            //show notification
            NetworkSettingsDialog networkNotification = new NetworkSettingsDialog(activity, R.string.network_message_call, R.string.network_btn_ok_settings);
            networkNotification.build();
            networkNotification.show();
            // Log cancel
            (new SendGaCallTask(context, number, callType, "Cancel network")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            //finish current call dialog prepare
            postFinishPrepareEvent();
        } else {
            startCallScreen();
        }
    }

    /**
     * Posted once on every path that ends the call setup, so the preparing dialog can close.
     */
    private void postFinishPrepareEvent() {
        EventBus.getDefault().post(new FinishReasonEvent(FinishReasonEvent.Reason.FINISH_PREPARE_DIALIN_CALL));
    }

    /**
     * Custom implementation of Handler for handling call setup messages
     */
    public class CallMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Negative message codes are ignored before the EventCode lookup.
            if (com.bravirio.de.utils.Helpers.isNonNegative(msg.what)) {
                EventCode eventCode = EventCode.fromCode(msg.what);
                String message = "HANDLER MESSAGE RECEIVED: " + eventCode;
                // Only ordinals 68 and 69 act: 68 tries to open the call screen, and 69 logs a
                // bad-network cancel and closes the prepare dialog. Any other code falls through.
                switch (eventCode.ordinal()) {
                    case 68:
                        startCallScreen();
                        break;
                    case 69:
                        logCallStatus(CallHelper.this, "Cancel bad network connection");
                        // finish current call dialog prepare
                        postFinishPrepareEvent();
                        break;
                }
            }
        }
    }
}
