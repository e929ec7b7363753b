/*
 * Makes a code, sends it through a SendSmsRequest and, only after the server accepts it, saves the
 * number and code through two AppPreferences calls. A failure at any step, including a rejected
 * send, saves nothing and posts SEND_SMS_NOK with the exception. Success posts SEND_SMS_OK with
 * the number, not the code, so the code stays in preferences and this task.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.SendSmsRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.network.RequestSender;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Sends a four-digit code by SMS to the number being verified and records it for that number, so
 * the code the user types (or the SMS receiver fills in) can be checked against it.
 */
public class SendVerificationSmsTask extends AsyncTask<Void, Void, Boolean> {
    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final String number;
    private final Context context;

    private Exception error;
    /**
     * Set and used only inside doInBackground; it is never handed to the handler.
     */
    private String code;

    public SendVerificationSmsTask(final Context context, final Handler handler, final String number) {
        this.handler = handler;
        this.number = number;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            // nextInt(10000) gives 0 to 9999, and %04d pads with zeros, so 42 becomes "0042".
            // Locale.US keeps the digits ASCII whatever the device locale.
            code = String.format(Locale.US, "%04d", new SecureRandom().nextInt(10000));
            final SendSmsRequest request = new SendSmsRequest(context);
            request.type = SendSmsRequest.SmsType.user;
            request.recipient = number;
            request.sender = number;
            request.text = code;
            request.buildBody();
            client.sendRequest(context, request, false);
            // Both calls come after the send, and sendRequest throws on a non-2xx answer, so no
            // code is recorded for an SMS the server refused.
            AppPreferences.setValidationNumber(context, number, code);
            AppPreferences.addValidationNumber(context, number, code);
        } catch (final Exception e) {
            e.printStackTrace();
            error = e;
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        if (handler == null) {
            return;
        }
        if (result == false) {
            // SEND_SMS_NOK, which the registration and account screens handle
            handler.sendMessage(handler.obtainMessage(EventCode.SEND_SMS_NOK.ordinal(), error));
        } else {
            handler.sendMessage(handler.obtainMessage(EventCode.SEND_SMS_OK.ordinal(), number));
        }
    }
}
