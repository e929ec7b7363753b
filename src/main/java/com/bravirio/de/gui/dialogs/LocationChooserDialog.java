/*
 * Lets the user pick a country from a list. On OK it stores that country's 2- and 3-letter codes,
 * dial prefix and, if known, currency in AppPreferences, then starts LoadDialCodesTask on a
 * background thread. The selection starts at the first country and follows the adapter view's
 * onItemSelected callbacks. The task is given the nested LocationHandler. When that handler gets
 * the event it tests for, it sets the activity result, marks registration as skippable, closes the
 * dialog and finishes the activity. Until then the dialog stays open after OK.
 */
package com.bravirio.de.gui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.CurrencyFormatter;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.FinishAction;
import com.bravirio.de.gui.dialog.material.MaterialDialog;
import com.bravirio.de.gui.adapter.CountryAdapter;
import com.bravirio.de.gui.tasks.LoadDialCodesTask;
import com.bravirio.de.model.Country;
import com.bravirio.de.sip.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LocationChooserDialog extends MaterialDialog implements View.OnClickListener, DialogInterface.OnCancelListener, AdapterView.OnItemSelectedListener {
    private final Activity activity;
    private final CountryAdapter adapter;
    private final Context context;
    /**
     * Package-visible and created first in the constructor, so it exists before any task that
     * reports to it can start.
     */
    LocationHandler handler;
    /**
     * Stays null when Helpers.isNotEmptyList rejects the list and nothing is selected later; OK
     * then does nothing.
     */
    private Country selected = null;

    public LocationChooserDialog(Activity activity, ArrayList<Country> countries) {
        super(activity, R.style.NewDialog);
        this.handler = new LocationHandler(this);
        this.activity = activity;
        this.context = activity.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(this.context);
        this.adapter = new CountryAdapter(this.context, countries);
        if (com.bravirio.de.utils.Helpers.isNotEmptyList(countries)) {
            this.selected = countries.get(0);
        }
    }

    public void onCancel(DialogInterface dialog) {
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btNOk:
                cancel();
                return;
            case R.id.btOk:
                // With no selection the click is ignored and the dialog stays open.
                if (this.selected != null) {
                    AppPreferences.setCountry2LetterCode(this.context, this.selected.isoCode);
                    AppPreferences.setCountry3LetterCode(this.context, this.selected.code);
                    AppPreferences.setCliPrefix(this.context, this.selected.dialCode);
                    // The currency is looked up by the 3-letter code. A country missing from the
                    // map keeps the currency stored before.
                    CurrencyFormatter.CountryCurrency cur = CurrencyFormatter.countryCurrencies.get(this.selected.code);
                    if (cur != null) {
                        AppPreferences.setCurrency(this.context, cur.currencyCode);
                    }
                    // executeOnExecutor with THREAD_POOL_EXECUTOR runs the task on the parallel
                    // pool instead of the default serial executor. The empty array means the task
                    // gets no params.
                    new LoadDialCodesTask(this.context, this.handler, this.selected.code).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Replaces the initial first-country choice with the country at the chosen position.
        this.selected = this.adapter.getCountry(position);
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    public Dialog build() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(this);
        buildLocationDialog(this.context, R.string.topup_inapp_btn_ok, R.string.topup_inapp_btn_nok, R.string.dialog_choose_location_header, this.adapter, this, this);
        return this;
    }

    /**
     * Static and holding only a WeakReference, so a pending message does not keep the dialog and
     * its activity alive. Once the dialog has been collected, messages are ignored.
     */
    static class LocationHandler extends Handler {
        WeakReference<LocationChooserDialog> ref;

        LocationHandler(LocationChooserDialog dialog) {
            this.ref = new WeakReference<>(dialog);
        }

        public void handleMessage(Message msg) {
            LocationChooserDialog dialog = this.ref.get();
            // only the event with ordinal 17 closes the dialog and its activity
            if (dialog != null && EventCode.fromCode(msg.what).ordinal() == 17) {
                // The result code is FinishAction.FINISH_INTRO's ordinal, so the caller must
                // compare against that ordinal.
                dialog.activity.setResult(FinishAction.FINISH_INTRO.ordinal());
                AppPreferences.setSkipRegistration(dialog.context, true);
                dialog.cancel();
                dialog.activity.finish();
            }
        }
    }
}
