/*
 * Fetches the auto top-up status in the background and hands it to an optional Handler on the main
 * thread. On success the payload is the parsed GetAutotopupStatus; on failure it is the caught
 * exception. buildPath runs before sendRequest inside the same try, so an error from either ends
 * the task as a failure.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.GetAutotopupStatusRequest;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.json.entities.GetAutotopupStatus;
import com.bravirio.de.network.RequestSender;

public class AutotopupStatusTask extends AsyncTask<Void, Void, Boolean> {
    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final GetAutotopupStatusRequest request;
    private final Context context;

    private Exception error;
    /**
     * Written on the worker thread and read in onPostExecute, which AsyncTask runs only after
     * doInBackground has returned.
     */
    private GetAutotopupStatus status;

    public AutotopupStatusTask(final Handler handler, final GetAutotopupStatusRequest request, final Context context) {
        this.handler = handler;
        this.request = request;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            request.buildPath();
            final String json = client.sendRequest(context, request, false);
            status = request.parseResponse(json);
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
                // Message.what is the enum ordinal, so receivers compare it against EventCode
                // ordinals, not against the constants themselves.
                handler.sendMessage(handler.obtainMessage(EventCode.GET_AUTOTOPUP_STATUS_NOK.ordinal(), error));
            }
        } else {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.GET_AUTOTOPUP_STATUS_OK.ordinal(), status));
            }
        }
    }
}
