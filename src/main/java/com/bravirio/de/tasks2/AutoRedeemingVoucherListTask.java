/*
 * Sends the auto-redeeming voucher list request on a background thread and reports the outcome to
 * an optional Handler on the main thread. The parsed data stays inside the request object, which
 * becomes the message payload on success; on failure the caught exception is sent instead.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.GetAutoRedeemingVoucherListRequest;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.network.RequestSender;

public class AutoRedeemingVoucherListTask extends AsyncTask<Void, Void, Boolean> {

    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final GetAutoRedeemingVoucherListRequest request;
    private final Context context;

    /**
     * Holds the exception from doInBackground for the NOK message; it stays null on success.
     */
    private Exception error;

    public AutoRedeemingVoucherListTask(final Handler handler, final GetAutoRedeemingVoucherListRequest request, final Context context) {
        this.handler = handler;
        this.request = request;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            request.buildPath();
            final String json = client.sendRequest(context,request, false);
            request.parseResponse(json);    // Nothing more to do here - results are read from request in onPostExecute ()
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
            // Without a handler, the result is dropped on both outcomes.
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.GET_AUTO_REDEEMING_VOUCHER_LIST_NOK.ordinal(), error));
            }
        } else {
            if (handler != null) {
                // The request itself is the payload, so receivers read the parsed voucher list
                // from it.
                handler.sendMessage(handler.obtainMessage(EventCode.GET_AUTO_REDEEMING_VOUCHER_LIST_OK.ordinal(), request));
            }
        }
    }
}
