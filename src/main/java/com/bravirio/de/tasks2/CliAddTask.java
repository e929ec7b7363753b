/*
 * Builds the request, sends it and parses the 2xx answer into a PhoneNumberEntry on a background
 * thread. Then, on the main thread, it posts CLI_ADD_OK with that entry or CLI_ADD_NOK with the
 * exception. The number and error fields carry the outcome from one thread to the other.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.AddPhoneNumberBuilder;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.json.entities.PhoneNumberEntry;
import com.bravirio.de.network.RequestSender;

/**
 * Adds a phone number to the account with POST /account/{id}/phone_numbers.
 */
public class CliAddTask extends AsyncTask<Void, Void, Boolean> {
    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final AddPhoneNumberBuilder request;
    private final Context context;

    private Exception error;
    /**
     * Stays null when the task failed; on success it holds what parseResponse made of the body.
     */
    private PhoneNumberEntry number;

    public CliAddTask(final Context context, final Handler handler, final AddPhoneNumberBuilder request) {
        this.handler = handler;
        this.request = request;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            request.build();
            number = request.parseResponse(client.sendRequest(context, request, false));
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
        // Without a handler the result is dropped, although the number may already be added on the
        // server.
        if (handler == null) {
            return;
        }
        if (result == false) {
            handler.sendMessage(handler.obtainMessage(EventCode.CLI_ADD_NOK.ordinal(), error));
        } else {
            handler.sendMessage(handler.obtainMessage(EventCode.CLI_ADD_OK.ordinal(), number));
        }
    }
}
