/*
 * Sends a billing address request in the background and passes the parsed CustomerDetails, or the
 * caught exception, to an optional Handler on the main thread. The response and error fields carry
 * data from doInBackground to onPostExecute, and each run sends exactly one of the two messages.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.BillingAddressRequest;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.model.CustomerDetails;
import com.bravirio.de.network.RequestSender;

public class BillingAddressTask extends AsyncTask<Void, Void, Boolean> {
    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final BillingAddressRequest request;
    private final Context context;

    private Exception error;
    /**
     * Parsed customer details from the response, sent as the OK payload.
     */
    private CustomerDetails response;

    public BillingAddressTask(final Handler handler, final BillingAddressRequest request, final Context context) {
        this.handler = handler;
        this.request = request;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            request.buildPath();
            final String json = client.sendRequest(context,request, false);
            response = request.parseResponse(json);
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
                handler.sendMessage(handler.obtainMessage(EventCode.BILLING_ADDRESS_NOK.ordinal(), error));
            }
        } else {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.BILLING_ADDRESS_OK.ordinal(), response));
            }
        }
    }
}
