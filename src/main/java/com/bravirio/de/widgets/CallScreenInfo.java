/*
 * Header of the call screen showing the callee's name and number, a status line and a running call
 * timer. bind must run first to set the service, the activity and the labels. onCallInfoChanged
 * maps each pjsip call state and final status code to a status text and starts the timer loop on
 * an internal Handler when the call is confirmed. On disconnect it stops that loop, logs the
 * reason and starts an account data refresh.
 */
package com.bravirio.de.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.text.TextHelpers;

import com.bravirio.de.api.request.GetAccountDataRequest;
import com.bravirio.de.gui.activities.BaseActivity;
import com.bravirio.de.gui.activities.CallScreen;
import com.bravirio.de.gui.dialogs.TopUpRedirectDialog;
import com.bravirio.de.services.SipService;
import com.bravirio.de.sip.R;
import com.bravirio.de.tasks2.AccountDataTask;
import com.bravirio.de.utils.Logger;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class CallScreenInfo extends FrameLayout {

    private BaseActivity activity;
    public boolean paymentPending = false;
    private Context context;
    private TextView nameView;
    private TextView numberView;
    private TextView callStateView;
    private TextView callTimeView;
    private SipService service;

    public CallScreenInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.call_screen_info, this, true);
    }

    /**
     * The number passed through TextHelpers.concatTwo with a plus sign is shown, and the same text
     * fills the name line when name is empty. paymentPending is reset for the new call.
     */
    public void bind(SipService service, BaseActivity activity, String name, String number) {
        this.service = service;
        this.activity = activity;
        String formattedNumber = TextHelpers.concatTwo("+", number);
        numberView.setText(formattedNumber);
        if (com.bravirio.de.utils.Helpers.isNotEmpty(name)) {
            nameView.setText(name);
        } else {
            nameView.setText(formattedNumber);
        }
        paymentPending = false;
    }

    /**
     * Posts the update to the view's message queue, so the text is set on the UI thread even when
     * call events arrive on another thread.
     */
    private void setStateText(String text) {
        callStateView.post(new Runnable() {
            @Override
            public void run() {
                callStateView.setText(text);
            }
        });
    }

    /**
     * info must not be null. Returns true unless the call is disconnected. The disconnect branches
     * return false, except payment required, which returns true early and skips the account data
     * refresh. Example: DISCONNECTED with 404 shows message_detail_error_contact_no_text, starts
     * AccountDataTask and returns false.
     */
    public boolean onCallInfoChanged(CallInfo info) {
        String message = TextHelpers.builderOf("SipCall: ").append(info.getStateText()).append(" ").append(info.getLastStatusCode()).toString();
        boolean requestPending = true;
        // Connecting, calling and early states all show the same connecting text.
        if (info.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING.swigValue()
                || info.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CALLING.swigValue()
                || info.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_EARLY.swigValue()) {
            setStateText(context.getResources().getString(R.string.call_state_connecting));
            Logger.log("CallScreen", TextHelpers.builderOf("SipCall: ").append(info.getStateText()).toString(), Logger.LogLevel.OK);
        } else if (info.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED.swigValue()) {
            setStateText(context.getResources().getString(R.string.call_state_confirmed));
            // Kicks off the self-repeating timer message handled in the handler below.
            handler.sendMessage(handler.obtainMessage(CallScreen.CallMessage.HANDLER_CALL_TIMER.ordinal()));
            Logger.log("CallScreen", "SipCall: " + info.getStateText(), Logger.LogLevel.OK);
        } else if (info.getState().swigValue() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED.swigValue()) {
            // Drops the pending timer message so the duration stops updating once the call has
            // ended.
            handler.removeMessages(CallScreen.CallMessage.HANDLER_CALL_TIMER.ordinal());
            if (info.getLastStatusCode().swigValue() == pjsip_status_code.PJSIP_SC_NOT_FOUND.swigValue()) {
                setStateText(context.getResources().getString(R.string.message_detail_error_contact_no_text));
            } else if (info.getLastStatusCode().swigValue() == pjsip_status_code.PJSIP_SC_PAYMENT_REQUIRED.swigValue()) {
                String message1 = TextHelpers.builderOf("SipCall: ").append(info.getStateText()).append(" ").append(info.getLastStatusCode()).append(" payment required: ").append(!paymentPending).toString();
                Logger.log("CallScreen", message1, Logger.LogLevel.NOK);
                String message2 = "SipCall: " + info.getStateText() + " " + info.getLastStatusCode() + " payment required: " + !paymentPending;
                setStateText(context.getResources().getString(R.string.settings_credit));
                // The top-up dialog appears only while the activity is not paused, and it is built
                // and shown on the UI thread through runOnUiThread.
                if (handler != null && activity  != null && !activity.isPaused()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TopUpRedirectDialog dialog = new TopUpRedirectDialog(activity);
                            dialog.build();
                            dialog.show();
                        }
                    });

                }
                return true;
            } else if (info.getLastStatusCode().swigValue() == pjsip_status_code.PJSIP_SC_UNAUTHORIZED.swigValue()) {
                setStateText(context.getResources().getString(R.string.incallinfo_not_registered));
                Logger.log("CallScreen", TextHelpers.builderOf("SipCall: ").append(info.getStateText()).append(" ").append(info.getLastStatusCode()).toString(), Logger.LogLevel.NOK);
            } else if (info.getLastStatusCode().swigValue() == pjsip_status_code.PJSIP_SC_REQUEST_TIMEOUT.swigValue()
                    || info.getLastStatusCode().swigValue() == pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE.swigValue()
                    || info.getLastStatusCode().swigValue() == pjsip_status_code.PJSIP_SC_BAD_GATEWAY.swigValue()
                    || info.getLastStatusCode().swigValue() == pjsip_status_code.PJSIP_SC_INTERNAL_SERVER_ERROR.swigValue()
                    || info.getLastStatusCode().swigValue() == pjsip_status_code.PJSIP_SC_SERVER_TIMEOUT.swigValue()) {
                setStateText(context.getResources().getString(R.string.no_call_possible));
                Logger.log("CallScreen", TextHelpers.builderOf("SipCall: ").append(info.getStateText()).append(" ").append(info.getLastStatusCode()).toString(), Logger.LogLevel.NOK);
            } else if (info.getLastStatusCode().swigValue() == pjsip_status_code.PJSIP_SC_TEMPORARILY_UNAVAILABLE.swigValue()) {
                setStateText(context.getResources().getString(R.string.incallinfo_unavailable));
                Logger.log("CallScreen", TextHelpers.builderOf("SipCall: ").append(info.getStateText()).append(" ").append(info.getLastStatusCode()).toString(), Logger.LogLevel.OK);
            } else {
                setStateText(context.getResources().getString(R.string.call_state_disconnected));
                Logger.log("CallScreen", TextHelpers.builderOf("SipCall: ").append(info.getStateText()).append(" ").append(info.getLastStatusCode()).toString(), Logger.LogLevel.OK);
                String message1 = "SipCall: " + info.getStateText() + " " + info.getLastStatusCode() + " " + info.getLastStatusCode().swigValue();
            }
            requestPending = false;
            // Runs for every disconnect branch except payment required, on the shared thread pool,
            // with null as the first task argument.
            AsyncTask<Void, Void, Boolean> task = new AccountDataTask(null, new GetAccountDataRequest(context), context, false, false, false);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return requestPending;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nameView = findViewById(R.id.tvName);
        numberView = findViewById(R.id.tvNumber);
        callStateView = findViewById(R.id.tvCallState);
        callTimeView = findViewById(R.id.tvCallTime);
    }

    /**
     * Bound to the Looper of the thread that creates this view. msg.what is turned back into a
     * CallMessage, and values outside 0 to 6 become EXCEPTION instead of being used as an index.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            CallScreen.CallMessage[] values = CallScreen.CallMessage.values();
            CallScreen.CallMessage message = msg.what >= 0 && msg.what < 7 ? values[msg.what] : CallScreen.CallMessage.EXCEPTION;
            // the first message refreshes the call time every 100 ms
            if (message.ordinal() == 0) {
                // Reads service.getCallDuration on each tick, so bind must have set the service
                // before the call is confirmed; the re-sent message keeps the loop going until
                // removeMessages clears it.
                callTimeView.setText(service.getCallDuration());
                handler.sendMessageDelayed(handler.obtainMessage(CallScreen.CallMessage.HANDLER_CALL_TIMER.ordinal()), 100);
            }
        }
    };
}
