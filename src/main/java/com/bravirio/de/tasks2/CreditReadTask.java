/*
 * Reads the account credit in the background, optionally polling until it differs from the stored
 * CREDIT preference, and loads the returned purchased packages into PaymentCatalog. On success the
 * credit goes to AppUtils.updateCredit. On failure the loading indicator is stopped, the session
 * error is handled, the catalog error is set and a LoadCreditEvent FINISH is posted. The catalog
 * flags change in the same order as in AccountDataTask: loaded is set in the constructor, loading
 * is cleared at the start of doInBackground and set after the packages load, and loaded is cleared
 * in onPostExecute.
 */
package com.bravirio.de.tasks2;

import android.content.SharedPreferences;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.bravirio.de.api.request.GetAccountCreditBuilder;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.events.LoadCreditEvent;
import com.bravirio.billing.PaymentCatalog;
import com.bravirio.de.json.entities.CreditNew;
import com.bravirio.de.network.RequestSender;
import com.bravirio.de.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;

public class CreditReadTask extends AsyncTask<Void, Void, Boolean> {

    private final RequestSender client = new RequestSender();
    private final Handler handler = null;    // Results are not sent to any handler
    private final GetAccountCreditBuilder request;
    private final boolean retry;
    private final Context context;
    private final SharedPreferences preferences;

    private Exception error;
    private CreditNew credit;

    public CreditReadTask(final Handler handler, final GetAccountCreditBuilder request, final Context context, final boolean retry) {
        this.request = request;
        this.retry = retry;

        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        PaymentCatalog.getInstance().setPurchasesLoaded(true);
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        PaymentCatalog.getInstance().setPurchasesLoading(false);

        try {
            request.build();

            if (retry == true) {
                // Poll until the credit differs from the stored value

                final int range = 3;

                // Three attempts spaced by growing waits, 14 seconds of sleep in all; a null
                // response or credit, or an unchanged credit, moves on to the next attempt.
                for (int i = 1; i <= range; i++) {
                    Thread.sleep(i * i * 1000);  // Wait 1, 4, then 9 seconds

                    final String response = client.sendRequest(context,request, true);
                    credit = request.parseResponse(response);

                    if ((credit == null) || (credit.getCredit() == null)) {
                        continue;
                    }

                    // Equal floats compare to 0; with nothing stored the baseline is 0.0, so any
                    // non-zero credit counts as changed on the first attempt.
                    if (Float.compare(credit.getCredit().getValue(), preferences.getFloat("CREDIT", 0.0f)) == 0) {
                        continue;
                    }

                    PaymentCatalog.getInstance().loadPurchasedPackages(context, credit.getPurchasedPackages());
                    PaymentCatalog.getInstance().setPurchasesLoading(true);
                    return true;
                }
                // After three attempts without a change, the task still returns true and skips the
                // single request below; credit holds the last parsed value.
                return true;
            }

            // Without retry, one request is sent and its purchased packages are loaded directly,
            // with no comparison against the stored credit.
            final String response = client.sendRequest(context,request, true);
            credit = request.parseResponse(response);

            PaymentCatalog.getInstance().loadPurchasedPackages(context, credit.getPurchasedPackages());
            PaymentCatalog.getInstance().setPurchasesLoading(true);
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
            // The error first goes to stop the loading state, then to the session error handler.
            com.bravirio.de.utils.Helpers.stopsLoading(error, context);
            com.bravirio.de.utils.Helpers.handleSessionError(context, error, true);

            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.ACCOUNT_CREDIT_READ_NOK.ordinal(), error));
            }

            PaymentCatalog.getInstance().setPurchasesLoaded(false);
            PaymentCatalog.getInstance().setPurchasesError(error);

            // A failed request has finished too; the credit screen may ask again.
            EventBus.getDefault().post(new LoadCreditEvent(LoadCreditEvent.Status.FINISH));
        } else {
            PaymentCatalog.getInstance().setPurchasesLoaded(false);
            PaymentCatalog.getInstance().setPurchasesError(null);

            // Only the success branch passes the credit to AppUtils.updateCredit.
            AppUtils.updateCredit(context, credit.getCredit());

            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.ACCOUNT_CREDIT_READ_OK.ordinal(), credit.getCredit()));
            }
        }
    }
}
