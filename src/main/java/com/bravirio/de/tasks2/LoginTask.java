/*
 * Sends one login request per run. build() prepares the builder, RequestSender sends it with the
 * caller's retry flag, and parseResponse turns the body into an AuthenticatingLogin. The login's
 * token and account id are written to preferences before the task reports. Any failure posts
 * LOGIN_NOK with the exception, and success posts LOGIN_OK with the parsed login.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.bravirio.de.api.request.AuthenticatingLoginBuilder;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.json.entities.AuthenticatingLogin;
import com.bravirio.de.network.RequestSender;

/**
 * Logs in with POST /token and stores the session: AUTH_TOKEN and CUSTOMER_ID, which every later
 * request is built from, and the user and password a later login reads back.
 */
public class LoginTask extends AsyncTask<Void, Void, Boolean> {
    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final AuthenticatingLoginBuilder request;
    private final Context context;
    /**
     * Only passed through to sendRequest; the task reads it nowhere else.
     */
    private final boolean retry;

    private AuthenticatingLogin login;
    private Exception error;

    public LoginTask(final Handler handler, final AuthenticatingLoginBuilder request, final Context context, final boolean retry) {
        this.handler = handler;
        this.request = request;
        this.context = context;
        this.retry = retry;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            request.build();
            final String response = client.sendRequest(context, request, retry);
            login = request.parseResponse(response);
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // apply() updates the in-memory preferences at once and writes to disk later, so a
            // request built right after login already sees the token.
            prefs.edit().putString("AUTH_TOKEN", login.getToken()).apply();
            // parseInt throws NumberFormatException for a null or non-numeric id such as "abc".
            // The token has already been saved by then, yet the task still reports LOGIN_NOK.
            AppPreferences.setCustomerId(context, Integer.parseInt(login.getAccountId()));
            // Credentials are written only when a username was given, so a login without one
            // leaves the stored user and password unchanged.
            if (com.bravirio.de.utils.Helpers.isNotEmpty(request.username)) {
                AppPreferences.setUser(context, request.username);
                AppPreferences.setPassword(context, request.password);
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
        if (result == false) {
            handler.sendMessage(handler.obtainMessage(EventCode.LOGIN_NOK.ordinal(), error));
        } else {
            handler.sendMessage(handler.obtainMessage(EventCode.LOGIN_OK.ordinal(), login));
        }
    }
}
