/*
 * Creates a new account in the background. When the response carries both a token and an account
 * id, it stores the token as AUTH_TOKEN and saves the request's credentials and the numeric
 * customer id in AppPreferences. The outcome goes to an optional Handler, with the parsed
 * CreateNewAccount on success or the exception on failure.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.bravirio.de.api.request.CreateAccountBuilder;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.json.entities.CreateNewAccount;
import com.bravirio.de.network.RequestSender;
import com.bravirio.de.utils.AnalyticsTracker;

public class RegisterTask extends AsyncTask<Void, Void, Boolean> {
    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final CreateAccountBuilder request;
    private Context context;

    private CreateNewAccount account;
    private Exception error = null;

    public RegisterTask(final Handler handler, final CreateAccountBuilder request, final Context context) {
        this.handler = handler;
        this.request = request;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            request.build();
            final String response = client.sendRequest(context,request, true);
            account = request.parseResponse(response);
            // A response without a token or an account id still counts as success but stores
            // nothing, so REGISTER_OK can arrive with such an account or with a null payload.
            if (account != null && com.bravirio.de.utils.Helpers.isNotEmpty(account.getToken())
                    && com.bravirio.de.utils.Helpers.isNotEmpty(account.getAccountId())) {
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // apply writes asynchronously, unlike the commit used for CCA2 in AccountDataTask.
                prefs.edit().putString("AUTH_TOKEN", account.getToken()).apply();

                // Clears the PIN and stores the password and email sent in the request, not values
                // returned by the server.
                AppPreferences.setPin(context, null);
                AppPreferences.setPassword(context, request.password);
                AppPreferences.setEmail(context, request.email);
                // Integer.parseInt throws NumberFormatException for a non-numeric id, which fails
                // the task after the token and credentials above have already been saved.
                AppPreferences.setCustomerId(context, Integer.parseInt(account.getAccountId()));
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
        if (result == false) {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.REGISTER_NOK.ordinal(), error));
            }
        } else {
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.REGISTER_OK.ordinal(), account));
            }
        }
        AnalyticsTracker.getInstance(context);
        AppPreferences.getCustomerId();
    }
}
