/*
 * Sends a language change request and reloads country codes in the background. Once both succeed,
 * it stores the new language, marks cached purchase, catalog and rate data as not loaded, and
 * starts an AccountLoadTask on the thread pool. A failure is passed to the session error handler
 * and reported as CHANGE_LANGUAGE_REQUEST_NOK.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.ChangeLanguageBuilder;
import com.bravirio.billing.CountryCodes;
import com.bravirio.billing.PaymentCatalog;
import com.bravirio.billing.RatesCatalog;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.network.RequestSender;

import java.util.Objects;

public class ChangeLanguageTask extends AsyncTask<Void, Void, Boolean> {

    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final ChangeLanguageBuilder request;
    private final Context context;

    private Exception error;

    public ChangeLanguageTask(final Context context, final Handler handler, final ChangeLanguageBuilder request) {
        Objects.requireNonNull(context, "context cannot be null");
        this.handler = handler;
        this.request = request;
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        try {
            request.build();
            client.sendRequest(context,request, true);
            // Reloaded after the request; an exception here fails the task even though the request
            // was already sent.
            CountryCodes.getInstance().reload();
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
            // Both the session error handling and the NOK message run only when a handler was
            // supplied.
            if (handler != null) {
                com.bravirio.de.utils.Helpers.handleSessionError(context, error, true);
                handler.sendMessage(handler.obtainMessage(EventCode.CHANGE_LANGUAGE_REQUEST_NOK.ordinal(),error));
            }
        } else {
            // The language is stored only after the request and the reload finished without an
            // exception.
            AppPreferences.setLanguage(context, request.language);
            // Invalidate cached catalog state
            PaymentCatalog.getInstance().setPurchasesLoading(false);
            PaymentCatalog.getInstance().setCatalogLoaded(false);
            RatesCatalog.getInstance().setRatesLoaded(false);

            // THREAD_POOL_EXECUTOR lets the account load run in parallel with other AsyncTasks
            // instead of queuing behind them on the default serial executor.
            new AccountLoadTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.CHANGE_LANGUAGE_REQUEST_OK.ordinal()));
            }
        }
    }
}
