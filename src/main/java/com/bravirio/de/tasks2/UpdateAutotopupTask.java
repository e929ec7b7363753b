/*
 * Builds and sends the request on a background thread and ignores the response body. On the main
 * thread it then posts UPDATE_AUTOTOPUP_STATUS_OK with the builder itself, or
 * UPDATE_AUTOTOPUP_STATUS_NOK with the caught exception. The receiver reads the setting from the
 * same object that was sent, so changing the builder while the task runs changes what the receiver
 * sees.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.UpdateAutotopupStatusBuilder;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.network.RequestSender;

/**
 * Switches auto top-up with PUT /account/{id}/payment/autotopup; on success the handler gets the
 * builder, whose status holds the new setting.
 */
public class UpdateAutotopupTask extends AsyncTask<Void, Void, Boolean> {
    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final UpdateAutotopupStatusBuilder request;
    private final Context context;

    /**
     * Written only on the background thread before it returns false, and read by onPostExecute.
     */
    private Exception error;

    public UpdateAutotopupTask(final Handler handler, final UpdateAutotopupStatusBuilder request, final Context context) {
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
        if (handler == null) {
            return;
        }
        if (result == false) {
            // Every exception ends up here, an ApiException for a non-2xx answer included, and in
            // that case the builder is not handed on.
            handler.sendMessage(handler.obtainMessage(EventCode.UPDATE_AUTOTOPUP_STATUS_NOK.ordinal(), error));
        } else {
            handler.sendMessage(handler.obtainMessage(EventCode.UPDATE_AUTOTOPUP_STATUS_OK.ordinal(), request));
        }
    }
}
