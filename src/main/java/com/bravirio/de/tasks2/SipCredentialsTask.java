/*
 * Fetches SIP credentials on a background thread. When username, password and server are all
 * non-empty, it stores user and password through AppPreferences and writes the server under
 * "SIP_SERVER" in the default shared preferences. onPostExecute then reports to the optional
 * handler. On success the handler gets the OK code with the parsed credentials. On failure it gets
 * the NOK code with the stored exception, which stays null when only the empty-value check failed.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.bravirio.de.api.request.GetSipCredentialsRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.json.entities.GetSipCredentials;
import com.bravirio.de.network.RequestSender;

import java.util.Objects;

/**
 * Reads SIP credentials from the server and writes the new values in the preferences.
 *
 */
public class SipCredentialsTask extends AsyncTask<Void, Void, Boolean> {

    private final GetSipCredentialsRequest request;
    private final Handler handler;
    private final RequestSender helper = new RequestSender();
    /**
     * Holds the application context taken from the passed wrapper, not the wrapper itself.
     */
    private final Context context;
    /**
     * Set only in the catch block.
     */
    private Exception error;
    /**
     * Assigned as soon as parsing succeeds, even if the empty-value check then rejects it.
     */
    private GetSipCredentials sipCredentials;

    /**
     * @param handler Is optional. Receives messages when finishes.
     */
    public SipCredentialsTask(ContextWrapper context, final Handler handler, GetSipCredentialsRequest request) {
        // Checked before getApplicationContext is called on the wrapper.
        Objects.requireNonNull(context, "context cannot be null");
        this.handler = handler;
        this.request = request;
        this.context = context.getApplicationContext();
    }

    @Override
    protected Boolean doInBackground(Void... parms) {
        try {
            // The request path is built before sending, as in the other tasks.
            this.request.buildPath();
            String json = this.helper.sendRequest(this.context, this.request, false);
            this.sipCredentials = this.request.parseResponse(json);
            // All three values must pass isNotEmpty before anything is written. If one fails, nothing is
            // saved and false is returned with error still null, so the handler gets message 1
            // with a null object.
            if (com.bravirio.de.utils.Helpers.isNotEmpty(this.sipCredentials.getPassword()) &&
                    com.bravirio.de.utils.Helpers.isNotEmpty(this.sipCredentials.getUsername()) &&
                    com.bravirio.de.utils.Helpers.isNotEmpty(this.sipCredentials.getServer())) {
                AppPreferences.setSipUser(this.context, this.sipCredentials.getUsername());
                AppPreferences.setSipPassword(this.context, this.sipCredentials.getPassword());
                String server = this.sipCredentials.getServer();
                if (com.bravirio.de.utils.Helpers.isNotEmpty(server)) {
                    // commit writes synchronously, which runs off the UI thread here because this
                    // is doInBackground.
                    PreferenceManager.getDefaultSharedPreferences(this.context).edit().putString("SIP_SERVER", server).commit();  // immediate save
                }
                return true;
            }
        }
        catch (Exception e) {
            // Covers failures in building, sending and parsing as well as in the preference
            // writes.
            e.printStackTrace();
            this.error = e;
        }
        return false;
    }


    @Override
    protected void onPostExecute(final Boolean success) {

        super.onPostExecute(success);

        // A false result covers both a caught exception and credentials rejected by the
        // empty-value check.
        if (!success) {
            if (this.handler != null)
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.SIP_CREDENTIALS_READ_NOK.ordinal(), this.error));
        }
        else {
            // The OK message object is the parsed credentials whose values were just stored.
            if (this.handler != null)
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.SIP_CREDENTIALS_READ_OK.ordinal(), this.sipCredentials));
        }
    }
}
