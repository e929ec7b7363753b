/*
 * Sends the e-mail change on a background thread and discards the response body. Only after a 2xx
 * answer does it record the builder's newEmail in AppPreferences on the main thread, and it does
 * so before notifying the handler. Any exception, an API error included, skips the local update
 * and posts CHANGE_EMAIL_ADDRESS_REQUEST_NOK with the exception.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.ChangeEmailBuilder;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.network.RequestSender;

import java.util.Objects;

public class ChangeEmailTask extends AsyncTask<Void, Void, Boolean> {

    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final ChangeEmailBuilder request;
    private final Context context;

    private Exception error;

    public ChangeEmailTask(final Context context, final Handler handler, final ChangeEmailBuilder request) {
        // A null context throws here, on the caller's thread, instead of inside doInBackground.
        Objects.requireNonNull(context, "context cannot be null");
        this.handler = handler;
        this.request = request;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            request.build();
            client.sendRequest(context, request, false);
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
        if (result == false) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.CHANGE_EMAIL_ADDRESS_REQUEST_NOK.ordinal(), error));
            }
        } else {
            // Runs even when handler is null, so the stored e-mail follows the server whether or
            // not anyone listens.
            AppPreferences.setEmail(context, request.newEmail);
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.CHANGE_EMAIL_ADDRESS_REQUEST_OK.ordinal()));
            }
        }
    }
}
