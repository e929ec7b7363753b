package com.bravirio.de.tasks2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.bravirio.de.api.request.RatesPreRegisterRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.billing.RatesCatalog;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.database.ContactsRepository;
import com.bravirio.de.events.FinishMarker;
import com.bravirio.de.json.entities.RatesPreRegister;
import com.bravirio.de.network.RequestSender;
import com.bravirio.de.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

/**
 * Reads the pre-registration rates for the countries of the current user contact list.  
 * Posts a finish marker on the event bus and notifies the handler of the result.
 *
 */
public class RatesPreRegisterTask extends AsyncTask<Void, Void, Boolean> {


    private final RequestSender helper = new RequestSender();
    private final Handler       handler;
    private final Context       context;


    /**
     * @param handler Receives messages when finishes.
     */
    public RatesPreRegisterTask(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
        // Loaded stays true until doInBackground reaches its end. Meanwhile AccountLoadTask skips
        // its rates step.
        RatesCatalog.getInstance().setRatesLoading(false);
        RatesCatalog.getInstance().setRatesLoaded(true);
    }

    
    /**
     * Without a network no request is made, but true is still returned, so the handler gets 138.
     * An exception in the request clears loaded and returns false.
     */
    @Override
    protected Boolean doInBackground(Void... tmp) {

        // count the contacts per country
        ArrayList<String> numbers = new ContactsRepository(this.context).getPhoneNumbers();
        // Keys are upper-cased, so results "de", "DE" and "fr" count as {DE=2, FR=1}. A number
        // whose parse throws is printed and skipped.
        HashMap<String, Integer> countsMap = new HashMap<String, Integer>();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        for (String number : numbers)
            try {
                String countryCode = phoneUtil.getRegionCodeForNumber(phoneUtil.parse("+" + number, AppPreferences.getCountry2LetterCode())).toUpperCase();
                if (countsMap.containsKey(countryCode))
                    countsMap.put(countryCode, Integer.valueOf(1 + countsMap.get(countryCode)));
                else
                    countsMap.put(countryCode, Integer.valueOf(1));
            }
            catch (Exception e) { e.printStackTrace(); }
        ArrayList<String> topCountries = AppUtils.topFiveKeys(countsMap);

        // load rates from server
        if (AppUtils.isNetworkConnected(this.context)) {
            try {
                // The request uses the three-letter country code, while the counting above uses
                // the two-letter one.
                RatesPreRegisterRequest request = new RatesPreRegisterRequest(AppPreferences.getCountry3LetterCode());
                request.buildPath();
                String json = helper.sendRequest(this.context, request, false);
                RatesPreRegister register = request.parseResponse(json);
                // The currency is saved before the rates are loaded. If loadRates throws, the new
                // currency stays saved and the task still returns false.
                AppPreferences.setCurrency(this.context, register.getCurrency());
                // Only the discount part of the response is passed on as rates, together with the
                // counted top countries.
                RatesCatalog.getInstance().loadRates(register.getDiscount(), topCountries, this.context);
                RatesCatalog.getInstance().setRatesLoading(true);
            }
            catch (Exception e) {
                e.printStackTrace();
                RatesCatalog.getInstance().setRatesLoaded(false);
                return false;
            }
        }

        RatesCatalog.getInstance().setRatesLoaded(false);

        return true;
    }


    /**
     * The finish marker is posted for both outcomes, before the handler message. Neither message
     * carries an object.
     */
    @Override
    protected void onPostExecute(final Boolean success) {

        super.onPostExecute(success);

        // notify that loading finished

        EventBus.getDefault().post(new FinishMarker(FinishMarker.FinishMarkerKind.FINISH));

        // notify the handler: RATES_LIST_NOK / RATES_LIST_OK

        if (!success) {
            if (this.handler != null)
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.RATES_LIST_NOK.ordinal(), null));
        }
        else {
            if (this.handler != null)
                this.handler.sendMessage(this.handler.obtainMessage(EventCode.RATES_LIST_OK.ordinal(), null));
        }
    }
}
