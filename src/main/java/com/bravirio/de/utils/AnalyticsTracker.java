package com.bravirio.de.utils;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.json.entities.GetAccountData;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The AnalyticsTracker provide central tracking functionality for external
 * tracking tools (currently Mixpanel only).
 */
public class AnalyticsTracker {

    /**
     * Outcome values for tracked results.
     */
    public enum ResultStatus {
        SUCCESS, FAILED, FORBIDDEN
    }

    public enum CallSource {
        FAVORITE, HISTORY, DIALPAD
    }

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static AnalyticsTracker instance = null;

    // mixpanel instance
    private MixpanelAPI mixpanel;

    /**
     * Only the application context is kept, so an Activity passed to getInstance is never held by
     * this static singleton.
     */
    private Context appContext;

    private AnalyticsTracker(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * The tracker if one has been created, else null.
     */
    public static synchronized AnalyticsTracker current() {
        return instance;
    }

    /**
     * Synchronized so that concurrent first calls create a single tracker. The context of the
     * first caller wins and later contexts are ignored.
     */
    public static synchronized AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context);
        }
        return instance;
    }

    /**
     * Register super properties for every call
     */
    private void registerSuperProperties() {
        try {
            // These three fixed properties are registered again after every login and identify.
            JSONObject superProperties = new JSONObject();
            superProperties.put("bravirio-Platform", "android");
            superProperties.put("bravirio-Request-Origin", "app");
            superProperties.put("bravirio-App", "voip");
            mixpanel.registerSuperProperties(superProperties);
        } catch (JSONException e) {
            // NOT expected
            e.printStackTrace();
        }
    }

    /**
     * mixpanel stays null until initMixpanel, or start with a stored account id, assigns it. This
     * method and every tracking method dereference it without a check.
     */
    public void flush() {
        mixpanel.flush();
    }

    /**
     * @return the application context the tracker was created with
     */
    public Context getContext() {
        return appContext;
    }

    /**
     * @return mixpanel tracker
     */
    public MixpanelAPI getMixpanel() {
        return mixpanel;
    }

    public void initMixpanel() {
        mixpanel = MixpanelAPI.getInstance(appContext, "YOUR_MIXPANEL_TOKEN", false);
    }

    /**
     * Method to reset mixpanel
     */
    public void reset() {
        mixpanel.reset();
    }

    /**
     * Identifies the stored account on Mixpanel if an account id is stored.
     * (Mixpanel 7 has no in-app notifications, so an identified account needs
     * no further step.)
     */
    public void start() {
        // The instance is replaced only when a non-empty account id is stored. Any exception is
        // printed and swallowed.
        try {
            if (AppPreferences.getAccountId() != null && !AppPreferences.getAccountId().isEmpty()) {
                this.mixpanel = MixpanelAPI.getInstance(appContext, "YOUR_MIXPANEL_TOKEN", false);
                this.mixpanel.identify(AppPreferences.getAccountId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Track user add to favorite.
     */
    public void trackAddFavorite() {
        JSONObject additionalData = new JSONObject();
        mixpanel.track("AddFavorite", additionalData);
    }

    /**
     * Track user make call. Clarify which way to make call.
     *
     * @param callSource description of call source
     */
    public void trackCall(CallSource callSource) {
        // The call source is carried by the key name, so each event holds exactly one key. A null
        // callSource throws NullPointerException from the switch, because only JSONException is
        // caught.
        JSONObject additionalData = new JSONObject();
        try {
            switch (callSource) {
                case FAVORITE:
                    additionalData.put("Call Favorite", "");
                    break;
                case HISTORY:
                    additionalData.put("Call History", "");
                    break;
                case DIALPAD:
                    additionalData.put("Call DialPad", "");
                    break;
            }
            mixpanel.track("Call", additionalData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Track the first install.
     */
    public void trackFirstInstall() {
        JSONObject additionalData = new JSONObject();
        mixpanel.track("First Install", additionalData);
    }

    /**
     * Track successful login
     */
    public void trackLogin(String accountId) {
        // The inner try lets a JSONException skip only the "bravirio ID" property, so the shared
        // properties and the "Login Success" event are still sent. Anything else is printed by the
        // outer catch.
        try {
            mixpanel.identify(accountId);
            try {
                JSONObject superProperties = new JSONObject();
                superProperties.put("bravirio ID", accountId);
                mixpanel.registerSuperProperties(superProperties);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            registerSuperProperties();

            JSONObject additionalData = new JSONObject();
            mixpanel.track("Login Success", additionalData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Track the selection of a payment package
     *
     * @param paymentProduct the selected payment product
     */
    public void trackSelectCredit(String paymentProduct) {
        JSONObject additionalData = new JSONObject();
        try {
            additionalData.put("PaymentProductClicked", paymentProduct);

            // A bonus code is added only when it is non-null and non-empty.
            String bonusCode = BonusStore.getInstance(appContext).getBonus();
            if (bonusCode != null && !bonusCode.isEmpty()) {
                additionalData.put("Bonus Code", bonusCode);
            }

            mixpanel.track("Select Credit", additionalData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Identify account to mixpanel.
     *
     * @param accountData account whose data is sent to mixpanel people
     */
    public void identifyAccount(GetAccountData accountData) {
        // Nothing is sent and the identified flag stays unchanged when the id is null or empty.
        if ((accountData.getId() != null) && (!accountData.getId().isEmpty())) {
            try {
                //identify device connected with account
                mixpanel.identify(accountData.getId());
                mixpanel.getPeople().identify(accountData.getId());

                JSONObject additionalData = new JSONObject();
                //put other data necessary to mixpanel people
                additionalData.put("$email", accountData.getEmail());
                additionalData.put("cca2", accountData.getCca2());
                // A null country node, credit or special offer throws here. The outer catch then
                // aborts the remaining properties and leaves the flag unset.
                additionalData.put("Country Node ID", accountData.getCountryNode().getId());
                additionalData.put("Credit charges day", accountData.getCredit().getCharges().getValue());
                additionalData.put("Credit charges month", accountData.getCredit().getCharges().getMonth());
                additionalData.put("Credit currency", accountData.getCredit().getCurrency());
                float creditVal = accountData.getCredit().getValue();
                // Rounds to at most two decimals with the default HALF_EVEN mode, e.g. 3.14159
                // gives "3.14", 0.125 gives "0.12" and 2.5 stays "2.5". US symbols keep '.' as the
                // separator so Float.valueOf can parse the text; a ',' separator would make it
                // throw.
                creditVal = Float.valueOf(new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US)).format(creditVal));
                additionalData.put("Credit value", String.valueOf(creditVal));
                additionalData.put("Invoice count", accountData.getInvoiceCount());
                additionalData.put("Invoice total", accountData.getInvoiceTotal());
                additionalData.put("Language", accountData.getLanguage());
                additionalData.put("Mailing", accountData.isMailing());
                additionalData.put("Service ID", accountData.getServiceId());
                additionalData.put("Special offer enabled", accountData.getSpecialOffer().isEnabled());
                additionalData.put("Special offer expiry date", accountData.getSpecialOffer().getExpiryDate());
                additionalData.put("Special offer percentage", accountData.getSpecialOffer().getBonusPercentage());
                additionalData.put("Status", accountData.getStatus());
                additionalData.put("bravirio ID", accountData.getId());

                mixpanel.getPeople().set(additionalData);
                registerSuperProperties();

                // Set only after every property above was sent without an exception.
                AppPreferences.setMixpanelIdentified(appContext, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
