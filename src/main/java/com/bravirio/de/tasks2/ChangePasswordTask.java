/*
 * Sends a password change request in the background and, on success, stores the new password from
 * the request in AppPreferences before sending CHANGE_PASSWORD_REQUEST_OK to the optional Handler.
 * On failure the session error handler runs whether or not there is a handler, and the NOK message
 * then carries the exception.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.ChangePasswordBuilder;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.network.RequestSender;

import java.util.Objects;

public class ChangePasswordTask extends AsyncTask<Void, Void, Boolean> {

    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final ChangePasswordBuilder request;
    private final Context context;

    /**
     * Null unless doInBackground threw.
     */
    private Exception error;

    public ChangePasswordTask(final Context context, final Handler handler, final ChangePasswordBuilder request) {
        Objects.requireNonNull(context, "context cannot be null");
        this.handler = handler;
        this.request = request;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            request.build();
            client.sendRequest(context,request, true);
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
            com.bravirio.de.utils.Helpers.handleSessionError(context, error, true);
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.CHANGE_PASSWORD_REQUEST_NOK.ordinal(),error));
            }
        } else {
            // The stored password is replaced only after the request completed without an
            // exception, so a failed change keeps the old one.
            AppPreferences.setPassword(context, request.newPassword);
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.CHANGE_PASSWORD_REQUEST_OK.ordinal()));
            }
        }
    }
}
