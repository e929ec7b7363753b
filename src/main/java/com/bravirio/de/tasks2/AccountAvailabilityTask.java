/*
 * Works through the builders in list order on one background thread, with a single RequestSender,
 * calling build() on each right before its request is sent. Only ApiException is caught per
 * builder, so a failure in building, I/O or parsing ends the loop. The later builders are then
 * left untouched, while earlier ones keep what they got. The list the caller passed is the same
 * object posted back, so the receiver and the caller share it.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.AccountAvailabilityBuilder;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.errors.ApiException;
import com.bravirio.de.network.RequestSender;

import java.util.ArrayList;

/**
 * Checks each login value in turn. An answer lands in the builder's response, an API error in its
 * callback; the handler gets the whole list back. Any other failure stops the task.
 */
public class AccountAvailabilityTask extends AsyncTask<Void, Void, Boolean> {
    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final ArrayList<AccountAvailabilityBuilder> requests;
    private final Context context;

    /**
     * Set only on the background thread just before it returns false; onPostExecute reads it after
     * AsyncTask delivers the result.
     */
    private Exception error;

    public AccountAvailabilityTask(final Context context, final Handler handler, final AccountAvailabilityBuilder request) {
        // The one-builder form wraps the builder in a fresh list, so the handler gets a list back
        // here too, of size one.
        this(context, handler, new ArrayList<AccountAvailabilityBuilder>());
        requests.add(request);
    }

    public AccountAvailabilityTask(final Context context, final Handler handler, final ArrayList<AccountAvailabilityBuilder> requests) {
        this.handler = handler;
        this.requests = requests;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            for (AccountAvailabilityBuilder request : requests) {
                request.build();
                try {
                    request.parseResponse(client.sendRequest(context, request, false));
                } catch (final ApiException e) {
                    // Catching only this exception keeps the loop going: an error status for one
                    // value still lets the next value be checked.
                    request.callback = e;
                }
            }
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
        // On false, builders before the failing one already hold their answers, but the handler
        // gets only the exception.
        if (result == false) {
            handler.sendMessage(handler.obtainMessage(EventCode.ACCOUNT_AVAILABLE_CHECK_NOK.ordinal(), error));
        } else {
            handler.sendMessage(handler.obtainMessage(EventCode.ACCOUNT_AVAILABLE_CHECK_OK.ordinal(), requests));
        }
    }
}
