/*
 * Fetches the signed-in account's data on a background thread and, back on the main thread, copies
 * it into preferences, analytics and the payment catalog. It then reports the outcome through an
 * EventBus ResultEvent and an optional Handler message. With retry set, the request is polled up
 * to three times until the returned credit differs from the stored CREDIT preference; without it,
 * one request is sent. When the new credit is above the stored one, the invoice list is fetched
 * and the first invoice is logged to Firebase Analytics as a purchase. The constructor and
 * doInBackground toggle PaymentCatalog flags, and onPostExecute resets them on both outcomes.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bravirio.de.BravirioApplication;
import com.bravirio.de.api.request.GetAccountDataRequest;
import com.bravirio.de.api.request.GetInvoiceListRequest;
import com.bravirio.billing.PaymentCatalog;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.events.Marker;
import com.bravirio.de.events.ResultEvent;
import com.bravirio.de.json.entities.GetAccountData;
import com.bravirio.de.json.entities.GetInvoiceListEntry;
import com.bravirio.de.network.RequestSender;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.AnalyticsTracker;

import org.greenrobot.eventbus.EventBus;


import java.util.ArrayList;
import java.util.Objects;

public class AccountDataTask extends AsyncTask<Void, Void, Boolean> {

    private final RequestSender client = new RequestSender();
    private final Handler handler;
    private final GetAccountDataRequest request;
    private final boolean retry;
    private final boolean showError;
    private final SharedPreferences preferences;
    private Context context;
    private boolean updateProfile;

    /**
     * Set only when doInBackground throws; it is passed to the session error handler, the catalog
     * and the NOK message.
     */
    private Exception error;
    /**
     * Every path that returns true has already dereferenced account.getCredit(), so the OK branch
     * of onPostExecute can use both without null checks.
     */
    private GetAccountData account;

    public AccountDataTask(final Handler handler, final GetAccountDataRequest request, final Context context, final boolean retry, final boolean showError, final boolean updateProfile) {
        // Fails at once on a null context, since the preferences lookup below and every request
        // need it.
        Objects.requireNonNull(context, "context cannot be null");
        this.handler = handler;
        this.request = request;
        this.context = context;

        this.retry = retry;
        this.showError = showError;

        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.updateProfile = updateProfile;

        // Set before the task runs; onPostExecute sets it back to false on both outcomes, so it
        // stays true only while this task is pending.
        PaymentCatalog.getInstance().setPurchasesLoaded(true);
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        // Cleared at the start of the background work and set to true again only after
        // loadPurchasedPackages has run, on either branch.
        PaymentCatalog.getInstance().setPurchasesLoading(false);

        try {
            request.buildPath();

            if (retry == true) {
                // Poll until the credit differs from the stored value

                final int range = 3;

                // Three attempts with quadratically growing waits, 14 seconds of sleep before the
                // last request; an attempt whose response has no account or credit, or whose
                // credit equals the stored one, moves on to the next.
                for (int i = 1; i <= range; i++) {
                    Thread.sleep(i * i * 1000);  // Wait 1, 4, then 9 seconds

                    final String response = client.sendRequest(context,request, true);
                    account = request.parseResponse(response);

                    if ((account == null) || (account.getCredit() == null)) {
                        continue;
                    }

                    // Float.compare returns 0 for equal values, so a stored 5.0 and a returned 5.0
                    // count as unchanged; a missing CREDIT preference reads as 0.0.
                    if (Float.compare(account.getCredit().getValue(), preferences.getFloat("CREDIT", 0.0f)) == 0) {
                        continue;
                    }

                    PaymentCatalog.getInstance().loadPurchasedPackages(context, account.getPurchasedPackages());
                    PaymentCatalog.getInstance().setPurchasesLoading(true);
                    // Returning here skips the invoice lookup below.
                    return true;
                }
            } else {
                final String response = client.sendRequest(context,request, false);
                account = request.parseResponse(response);

                PaymentCatalog.getInstance().loadPurchasedPackages(context, account.getPurchasedPackages());
                PaymentCatalog.getInstance().setPurchasesLoading(true);
            }

            // Reached after the single request, or after three retry attempts without a changed
            // credit, when account holds the last parsed response. If that response had no
            // account, this dereference throws and the catch reports a failure. The stored CREDIT
            // is still the old value, because onPostExecute has not run yet: stored 2.5 and
            // returned 12.5 triggers the invoice lookup, while a lower or equal credit skips it.
            if (account.getCredit().getValue() > (PreferenceManager.getDefaultSharedPreferences(context).getFloat("CREDIT", 0f))) {
                final GetInvoiceListRequest invoiceRequest = new GetInvoiceListRequest(context);
                invoiceRequest.buildPath();

                final String invoiceResponse = client.sendRequest(context,invoiceRequest, false);

                ArrayList<GetInvoiceListEntry> invoices;

                invoices = invoiceRequest.parseResponse(invoiceResponse);

                // Only the first invoice is used, and only when the list is non-empty, its first
                // entry is non-null and its currency is non-empty; the logged value is the amount
                // excluding VAT, with the currency upper-cased.
                if (com.bravirio.de.utils.Helpers.isNotEmptyList(invoices) && (invoices.get(0) != null)
                        && com.bravirio.de.utils.Helpers.isNotEmpty(invoices.get(0).getCurrency())) {
                    final double invoiceValue = invoices.get(0).getAmountExclVat();
                    final String invoiceCurrency = invoices.get(0).getCurrency().toUpperCase();

                    final FirebaseAnalytics firebaseAnalytics = BravirioApplication.getAnalytics();

                    // If the application has no analytics instance, the event is skipped and the
                    // task does not fail.
                    if (firebaseAnalytics != null) {
                        final Bundle params1 = new Bundle();
                        params1.putDouble(FirebaseAnalytics.Param.VALUE, invoiceValue);
                        params1.putString(FirebaseAnalytics.Param.CURRENCY, invoiceCurrency);
                        firebaseAnalytics.logEvent("ecommerce_purchase", params1);
                    }
                }
            }

            final String balance = String.valueOf(account.getCredit().getValue());
        } catch (final Exception e) {
            e.printStackTrace();
            // Any exception, including an interrupted sleep, ends the task as a failure and keeps
            // the exception for onPostExecute.
            error = e;
            return false;
        }
        return true;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        super.onPostExecute(result);
        // Runs on the main thread. The session error is shown only when showError is set; the
        // error is always recorded in the catalog, a NOK ResultEvent is posted and
        // GET_ACCOUNT_DATA_NOK carries the exception.
        if (result == false) {
            if (showError == true) {
                com.bravirio.de.utils.Helpers.handleSessionError(context, error, true);
            }

            PaymentCatalog.getInstance().setPurchasesLoaded(false);
            PaymentCatalog.getInstance().setPurchasesError(error);

            EventBus.getDefault().post(new ResultEvent(ResultEvent.Outcome.NOK));

            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.GET_ACCOUNT_DATA_NOK.ordinal(), error));
            }
        } else {
            PaymentCatalog.getInstance().setPurchasesLoaded(false);
            PaymentCatalog.getInstance().setPurchasesError(null);

            // The account is copied into analytics, credit, special offer and user id storage
            // before any listener is notified, so receivers of the OK event see the updated
            // values.
            com.bravirio.de.utils.Helpers.setAnalyticsUser(context, account);
            AppUtils.updateCredit(context, account.getCredit());
            AppUtils.updateSpecialOffer(context, account.getSpecialOffer(), account.getInvoiceCount());
            AppPreferences.setUserId(context, account.getId());

            if (updateProfile) {
                // Login tracking runs only when updateProfile is set, and it uses the customer id
                // read from preferences as a string.
                AnalyticsTracker.getInstance(context).trackLogin(new StringBuilder("").append(AppPreferences.getCustomerId()).toString());
            }
            AnalyticsTracker.getInstance(context).identifyAccount(account);

            AppPreferences.setPassword(context, account.getPassword());
            AppPreferences.setEmail(context, account.getEmail());
            AppPreferences.setCountryId(context, account.getCountryNode().getId());
            AppPreferences.setPhoneNumbers(context, account.getPhoneNumbers());

            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // commit writes synchronously, so the CCA2 value is stored before the OK event below
            // is posted.
            prefs.edit().putString("CCA2", account.getCca2()).commit();

            EventBus.getDefault().post(new ResultEvent(ResultEvent.Outcome.OK));
            if (handler != null) {
                handler.sendMessage(handler.obtainMessage(EventCode.GET_ACCOUNT_DATA_OK.ordinal(), account));
            }

            // A successful load clears the locked flag, and a Marker event announces the change.
            if (AppPreferences.isAccountLocked()) {
                AppPreferences.setAccountLocked(context, false);
                EventBus.getDefault().post(new Marker());
            }
        }
    }
}
