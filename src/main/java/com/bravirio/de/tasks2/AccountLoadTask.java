/*
 * Runs account data, payment options and rates requests in turn on a background thread. Flags in
 * the PaymentCatalog and RatesCatalog singletons decide whether the options and rates steps run at
 * all. After each step that runs, the status field is passed to publishProgress. onProgressUpdate,
 * on the UI thread, turns that status into EventBus posts and, for account data, preference
 * writes. Helpers.stopsLoading can end the run after any failed request, skipping later steps.
 * When doInBackground returns, onPostExecute sets LogoutManager's state to FINISH.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;

import com.bravirio.de.api.request.GetAccountDataRequest;
import com.bravirio.de.api.request.GetPaymentOptionsRequest;
import com.bravirio.de.api.request.GetRatesRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.billing.PaymentCatalog;
import com.bravirio.billing.RatesCatalog;
import com.bravirio.de.database.ContactsRepository;
import com.bravirio.de.events.ErrorEvent;
import com.bravirio.de.events.FinishMarker;
import com.bravirio.de.events.Marker;
import com.bravirio.de.events.ResultEvent;
import com.bravirio.de.gui.tasks.LogoutManager;
import com.bravirio.de.json.entities.GetAccountData;
import com.bravirio.de.json.entities.GetPaymentOptions;
import com.bravirio.de.network.RequestSender;
import com.bravirio.de.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Loads the account data, the payment options and the rates one after another and reports
 * each step on the event bus.
 *
 */
public class AccountLoadTask extends AsyncTask<Void, AccountLoadTask.SyncStatus, Boolean> {

    private static final String     TAG = AccountLoadTask.class.getName();
    private final Context           context;
    /**
     * One sender is reused for all three requests of a run.
     */
    private final RequestSender     helper = new RequestSender();
    /**
     * Holds the latest caught exception; onProgressUpdate passes it to handleSessionError when the
     * account step reports NOK.
     */
    private       Exception         error;
    /**
     * Set before each publishProgress, which hands it to onProgressUpdate on the UI thread to
     * choose which event to post.
     */
    private       SyncStatus        status;
    /**
     * Filled only when the account request parses; onProgressUpdate reads it only for
     * ACCOUNT_DATA_OK, so it is never dereferenced after a failed parse.
     */
    private       GetAccountData    accountData;

    /**
     * Each loading step has an OK and a NOK value; NO_NETWORK_CONNECTION is published once and
     * ends the run.
     */
    enum SyncStatus {
        NO_NETWORK_CONNECTION,
        ACCOUNT_DATA_OK, ACCOUNT_DATA_NOK, 
        PAYMENT_OPTIONS_OK, PAYMENT_OPTIONS_NOK, 
        RATES_OK, RATES_NOK
    }

    
    /**
     * The context is used for every request, the contacts query and the preference writes in
     * onProgressUpdate.
     */
    public AccountLoadTask(Context context) {
        this.context = context;
    }


    @Override
    protected Boolean doInBackground(Void... tmp) {

        // Checked before any request; with no network nothing else runs and false is returned
        // after the sticky error event is queued.
        if (!AppUtils.isNetworkConnected(this.context)) {
            status = SyncStatus.NO_NETWORK_CONNECTION;
            publishProgress(status); 
            return false;
        }

        try {
            // Each request follows the same order: buildPath, send, then parseResponse on the
            // returned JSON.
            GetAccountDataRequest request = new GetAccountDataRequest(this.context);
            request.buildPath();
            String json = helper.sendRequest(this.context, request, false);
            accountData = request.parseResponse(json);

            // update purchased list in PaymentCatalog
            if (!PaymentCatalog.getInstance().isPurchasesLoaded()) {
                // The loaded flag is raised before loadPurchasedPackages and cleared again after
                // the account step.
                PaymentCatalog.getInstance().setPurchasesLoaded(true);
                PaymentCatalog.getInstance().loadPurchasedPackages(this.context, accountData.getPurchasedPackages());
                PaymentCatalog.getInstance().setPurchasesLoading(true);
            }

            // The analytics user is set only when the account data parsed, since a failure jumps
            // to the catch first.
            com.bravirio.de.utils.Helpers.setAnalyticsUser(this.context, accountData);
            status = SyncStatus.ACCOUNT_DATA_OK;
        }
        catch (Exception e) {
            e.printStackTrace();
            error = e;
            // When stopsLoading says stop, no status is published for this step, so no account
            // event is posted and the options and rates steps are skipped.
            if (com.bravirio.de.utils.Helpers.stopsLoading(e, this.context)) return false;
            status = SyncStatus.ACCOUNT_DATA_NOK;
        }

        // Cleared whether the account request succeeded or failed, unless stopsLoading ended the task above.
        // The next run therefore loads the purchased packages again.
        PaymentCatalog.getInstance().setPurchasesLoaded(false);

        // Publishes ACCOUNT_DATA_OK or ACCOUNT_DATA_NOK, whichever the try or catch set.
        publishProgress(status);

        // read available payment packages

        if (!PaymentCatalog.getInstance().isOptionsLoading() && !PaymentCatalog.getInstance().isOptionsLoaded()) {

            // Raised before the request and lowered after it, so isOptionsLoading is true only
            // while this block runs. Loaded is set only on success, and once set this step is
            // skipped on later runs.
            PaymentCatalog.getInstance().setOptionsLoading(true);

            // Any failure in build, send, parse or loadOptions leaves loaded false, so a later run
            // tries again.
            try {
                GetPaymentOptionsRequest optionsRequest = new GetPaymentOptionsRequest(this.context);
                optionsRequest.buildPath();
                String response = helper.sendRequest(context, optionsRequest, false);
                GetPaymentOptions paymentOptions = optionsRequest.parseResponse(response);
                PaymentCatalog.getInstance().loadOptions(this.context, paymentOptions);

                // if there was an error in previous attempt, clean up
                PaymentCatalog.getInstance().setOptionsError(null);

                // Set after the stored error is cleared, so a loaded catalog has no stale error.
                PaymentCatalog.getInstance().setOptionsLoaded(true);
                status = SyncStatus.PAYMENT_OPTIONS_OK;

            }
            catch (Exception e) {
                e.printStackTrace();
                error = e;
                // The error is stored in the catalog before stopsLoading decides whether to stop, so it is
                // kept even when the task returns early.
                PaymentCatalog.getInstance().setOptionsError(error);
                if (com.bravirio.de.utils.Helpers.stopsLoading(error, this.context)) return false;
                status = SyncStatus.PAYMENT_OPTIONS_NOK;
            }

            // Lowered after both success and a NOK failure.
            PaymentCatalog.getInstance().setOptionsLoading(false);

            // Published only inside the guarded block, so a run that skips options posts no
            // payment event.
            publishProgress(status);
        }

        // read rates

        if (!RatesCatalog.getInstance().isRatesLoaded() && !RatesCatalog.getInstance().isRatesLoading()) {

            // Loaded is raised for the duration of this block and cleared after the request,
            // whatever its outcome.
            RatesCatalog.getInstance().setRatesLoaded(true);

            // count the contacts per country

            ArrayList<String> numbers = new ContactsRepository(this.context).getPhoneNumbers();
            // Maps an upper-case region code to the number of contacts in it, e.g. three German
            // and one Austrian contact give {DE=3, AT=1}.
            HashMap<String, Integer> countsMap = new HashMap<String, Integer>();
            PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
            // A number that cannot be parsed is logged and not counted; a null region code makes
            // toUpperCase throw, and the same catch absorbs it.
            for (String number : numbers)
                try {
                    String countryCode = phoneUtil.getRegionCodeForNumber(phoneUtil.parse("+" + number, AppPreferences.getCountry2LetterCode())).toUpperCase();
                    // The first number for a region stores 1; each further one adds 1 to the
                    // stored count.
                    if (countsMap.containsKey(countryCode))
                        countsMap.put(countryCode, Integer.valueOf(1 + countsMap.get(countryCode)));
                    else
                        countsMap.put(countryCode, Integer.valueOf(1));
                }
                catch (Exception e) { e.printStackTrace(); }
            // The selected keys are passed with the parsed rates to loadRates.
            ArrayList<String> topCountries = AppUtils.topFiveKeys(countsMap);

            try {
                GetRatesRequest ratesRequest = new GetRatesRequest(this.context);
                ratesRequest.buildPath();
                String json = helper.sendRequest(this.context, ratesRequest, false);
                // The rates are stored together with the top country list computed above.
                RatesCatalog.getInstance().loadRates(ratesRequest.parseResponse(json), topCountries, this.context);
                RatesCatalog.getInstance().setRatesLoading(true);
                status = SyncStatus.RATES_OK;
            }
            catch (Exception e) {
                e.printStackTrace();
                error = e;
                // As in the other steps, a stop returns false without publishing a rates status.
                if (com.bravirio.de.utils.Helpers.stopsLoading(e, this.context)) return false;
                status = SyncStatus.RATES_NOK;
            }

            // Runs after both success and a NOK failure.
            RatesCatalog.getInstance().setRatesLoaded(false);

            // Both RATES_OK and RATES_NOK lead to the same FinishMarker.
            publishProgress(status);

        }

        // Also reached when a step ended with a NOK status. False comes only from a missing
        // network or a stopsLoading stop.
        return true;
    }


    /**
     * The success value is not read; every run that returns ends in the same state change.
     */
    @Override
    protected void onPostExecute(final Boolean success) {
        super.onPostExecute(success);
        // Set on the UI thread after all progress updates of this run.
        LogoutManager.getInstance().state = LogoutManager.State.FINISH;
    }

    
    /**
     * progress[0] is the status passed to publishProgress; it is delivered on the UI thread.
     */
    @Override
    protected void onProgressUpdate(SyncStatus... progress) {

        // Every case that posts a ResultEvent assigns its own outcome before posting.
        ResultEvent.Outcome result = ResultEvent.Outcome.NOK;

        switch(progress[0]) {

            // Credit, special offer, password and email are copied from accountData, which the
            // background thread set before publishing.
            case ACCOUNT_DATA_OK:
                AppUtils.updateCredit(this.context, accountData.getCredit());
                AppUtils.updateSpecialOffer(this.context, accountData.getSpecialOffer(), accountData.getInvoiceCount());
                AppPreferences.setPassword(this.context, accountData.getPassword());
                AppPreferences.setEmail(this.context, accountData.getEmail());
                result = ResultEvent.Outcome.OK;
                // The ResultEvent comes first; the Marker follows only when preferences showed the
                // account as locked, and the lock is cleared before posting it.
                EventBus.getDefault().post(new ResultEvent(result));
                // if was locked, notify the listeners
                if (AppPreferences.isAccountLocked()) {
                    AppPreferences.setAccountLocked(this.context, false);
                    EventBus.getDefault().post(new Marker());
                }
                break;

            case ACCOUNT_DATA_NOK:
                // Passes the stored exception and true to handleSessionError before posting NOK.
                com.bravirio.de.utils.Helpers.handleSessionError(this.context, this.error, true);
                result = ResultEvent.Outcome.NOK;
                EventBus.getDefault().post(new ResultEvent(result));
                break;

            case NO_NETWORK_CONNECTION:
                // Posted sticky, so subscribers registering later still receive the network error.
                EventBus.getDefault().postSticky(new ErrorEvent(ErrorEvent.Kind.NETWORK_CONNECTION, null));
                break;

            case PAYMENT_OPTIONS_OK: 
                result = ResultEvent.Outcome.OK;
                EventBus.getDefault().post(new ResultEvent(result));
                break;

            case PAYMENT_OPTIONS_NOK:
                result = ResultEvent.Outcome.NOK;
                EventBus.getDefault().post(new ResultEvent(result));
                break;

            // Both rates outcomes post a FINISH marker and no ResultEvent.
            case RATES_OK:
            case RATES_NOK:
                FinishMarker.FinishMarkerKind kind = FinishMarker.FinishMarkerKind.FINISH;
                EventBus.getDefault().post(new FinishMarker(kind));
                break;
        }
    }
}
