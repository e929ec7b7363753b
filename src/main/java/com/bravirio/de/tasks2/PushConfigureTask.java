/*
 * Builds the request body and sends it once on a background thread, ignoring the response text,
 * since only success or failure matters. APP_PUSH_CONFIGURE_OK carries no object.
 * APP_PUSH_CONFIGURE_NOK carries the caught exception: an ApiException for a non-2xx status,
 * otherwise the I/O or build error.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.PushTokenRequest;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.network.RequestSender;

/**
 * Registers the push token with POST /account/{id}/messaging/push.
 */
public class PushConfigureTask extends AsyncTask<Void, Void, Boolean> {
    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final PushTokenRequest request;
    private final Context context;

    /**
     * Written on the background thread and read by onPostExecute after AsyncTask delivers the
     * result.
     */
    private Exception error;

    public PushConfigureTask(final Context context, final Handler handler, final PushTokenRequest request) {
        this.handler = handler;
        this.request = request;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            // The body has to exist before sending, because sendRequest writes the request's body
            // only when it is not null.
            request.buildBody();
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
        if (handler == null) {
            return;
        }
        if (result == false) {
            handler.sendMessage(handler.obtainMessage(EventCode.APP_PUSH_CONFIGURE_NOK.ordinal(), error));
        } else {
            handler.sendMessage(handler.obtainMessage(EventCode.APP_PUSH_CONFIGURE_OK.ordinal()));
        }
    }
}
