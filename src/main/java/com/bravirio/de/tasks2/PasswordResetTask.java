/*
 * Sends a password reset start request on a background thread and parses the reply. onPostExecute
 * then messages the optional handler: the OK code with the parsed InitPasswordReset, or the NOK
 * code with the caught exception. Both codes are EventCode ordinals used as the message's what
 * value.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.InitPasswordResetRequest;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.json.entities.InitPasswordReset;
import com.bravirio.de.network.RequestSender;

/**
 * The handler is optional. If used will receive the result of the password reset request.
 *
 */
public class PasswordResetTask extends AsyncTask<Void, Void, Boolean> {

    private final InitPasswordResetRequest request;
    private final Handler                  handler;
    private final RequestSender            helper = new RequestSender();
    /**
     * Null unless an exception was caught in doInBackground.
     */
    private       Exception                error;
    private       final Context            context;
    private       InitPasswordReset        passwordResetResult;

    /**
     * @param handler Is optional. Receives messages when finishes.
     */
    public PasswordResetTask(Context context, final Handler handler, InitPasswordResetRequest request) {
        this.handler = handler;
        this.request = request;
        this.context = context;
    }


    @Override
    protected Boolean doInBackground(Void... tmp) {
        // An exception in buildPath, sendRequest or parseResponse skips the return of true and
        // yields false.
        try {
            this.request.buildPath();
            String json = this.helper.sendRequest(this.context, this.request, false);
            passwordResetResult = request.parseResponse(json);
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
        return false;
    }


    @Override
    protected void onPostExecute(final Boolean success) {

        super.onPostExecute(success);

        if (!success) {
            // With no handler the outcome is dropped, since nothing else is notified.
            if (this.handler != null)
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.INIT_PASSWORD_RESET_NOK.ordinal(), this.error));
        }
        else {
            // The message object is the parsed reply, set before true was returned.
            if (this.handler != null)
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.INIT_PASSWORD_RESET_OK.ordinal(), this.passwordResetResult));
        }
    }
}
