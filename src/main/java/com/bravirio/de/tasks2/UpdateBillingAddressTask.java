/*
 * Builds the address body and sends it once on a background thread, discarding the response text.
 * On the main thread, a handler, if set, gets UPDATE_BILLING_ADDRESS_OK with no payload after a
 * 2xx answer, or BILLING_ADDRESS_NOK with the caught exception after any failure. Nothing is
 * stored locally in either case.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.UpdateAddressRequest;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.network.RequestSender;

public class UpdateBillingAddressTask extends AsyncTask<Void, Void, Boolean> {
    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final UpdateAddressRequest request;
    private final Context context;

    private Exception error;

    public UpdateBillingAddressTask(final Handler handler, final UpdateAddressRequest request, final Context context) {
        this.handler = handler;
        this.request = request;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            // Must come before sending, because sendRequest writes the request's body only when it
            // is not null.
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
        // Without a handler the outcome is dropped, while the address may already be changed on
        // the server.
        if (handler == null) {
            return;
        }
        if (result == false) {
            handler.sendMessage(handler.obtainMessage(EventCode.BILLING_ADDRESS_NOK.ordinal(), error));
        } else {
            handler.sendMessage(handler.obtainMessage(EventCode.UPDATE_BILLING_ADDRESS_OK.ordinal()));
        }
    }
}
