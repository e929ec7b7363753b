/*
 * Renders the large home-screen widget showing a credit amount and two kinds of tap targets.
 * onReceive turns update broadcasts into an onUpdate call covering every placed instance of this
 * provider, and onUpdate builds and pushes one RemoteViews per widget id. The credit text comes
 * from default shared preferences. Users who skipped registration and are not registered see a
 * per-country amount from CurrencyFormatter. Everyone else sees the stored CREDIT float, formatted
 * with the stored CURRENCY code and CurrencyFormatter's decimals, symbol and symbol side. Purchase
 * taps are wired only when registration and an auth token are stored.
 */
package com.bravirio.de.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.bravirio.de.utils.Helpers;
import app.text.TextHelpers;

import com.bravirio.de.StartActivity;
import com.bravirio.de.core.CurrencyFormatter;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.model.CurrencyFormat;
import com.bravirio.de.gui.fragments.activities.PurchaseSelection;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AppUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

public class WidgetProviderLarge extends AppWidgetProvider {


    public WidgetProviderLarge() {
        super();
    }

    /**
     * For update broadcasts the ids are looked up again for this provider class instead of being
     * read from the intent, so every instance is refreshed. All other actions go to
     * AppWidgetProvider's own dispatch.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Helpers.equal(action, AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, WidgetProviderLarge.class));

            onUpdate(context, appWidgetManager, appWidgetIds);
        } else {
            super.onReceive(context, intent);
        }
    }

    /**
     * Each id is handled in turn and gets its own RemoteViews, so an empty id array sends no
     * update.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            SharedPreferences lSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            float credit = lSharedPrefs.getFloat(
                    "CREDIT", 0f);
            String installationCredit;
            // This branch applies only when SKIP_REGISTRATION is true and REGISTERED is false. Any
            // other combination formats the stored CREDIT below.
            if (lSharedPrefs.getBoolean(
                    "SKIP_REGISTRATION", false)
                    && !lSharedPrefs.getBoolean("REGISTERED", false)) {
                String countryCode3 = lSharedPrefs.getString(
                        "COUNTRY_3_LETTER_CODE", "");
                // An unknown or missing country code gives no entry, and the text then falls back
                // to "0.0".
                CurrencyFormatter.CountryCurrency country = CurrencyFormatter.countryCurrencies.get(countryCode3);
                if (country != null) {
                    // This shows the country entry's rate in that country's currency, not the
                    // stored CREDIT value.
                    installationCredit = CurrencyFormatter.formatCurrencyWithAltSymbol(country.rate, country.currencyCode);
                } else {
                    installationCredit = "0.0";
                }
            } else {
                ArrayList<CurrencyFormat> CurrencyList = CurrencyFormatter.currencies;
                String installationCurrencyCode = PreferenceManager.getDefaultSharedPreferences(context)
                        .getString("CURRENCY", "");
                // Without a stored currency code, the raw float is shown further down, e.g. 12.5
                // becomes "12.5".
                if (Helpers.isNotEmpty(installationCurrencyCode)) {
                    NumberFormat numberFormatter = NumberFormat.getCurrencyInstance();
                    Currency currency = Currency.getInstance(installationCurrencyCode);
                    CurrencyFormat currencyFormat = CurrencyFormatter.findCurrency(installationCurrencyCode);
                    if (currency != null) {
                        // A negative decimalPlaces means the currency's own default fraction
                        // digits are used, e.g. 2 for USD or 0 for JPY. Otherwise the configured
                        // count is fixed as both minimum and maximum.
                        if (currencyFormat.decimalPlaces < 0) {
                            numberFormatter.setMaximumFractionDigits(currency.getDefaultFractionDigits());
                            numberFormatter.setMinimumFractionDigits(currency.getDefaultFractionDigits());
                        } else {
                            numberFormatter.setMaximumFractionDigits(currencyFormat.decimalPlaces);
                            numberFormatter.setMinimumFractionDigits(currencyFormat.decimalPlaces);
                        }
                        numberFormatter.setCurrency(currency);
                        // The locale's currency output is stripped of everything except digits,
                        // ':', '.', ',' and '-', and colons are then turned into periods. For
                        // example, 12.5 with 2 decimals in a US locale gives "$12.50", which
                        // becomes "12.50".
                        installationCredit = numberFormatter.format(credit).replaceAll("[^0-9:.,-]", "").replace(":", ".");
                        if (Helpers.isNotEmpty(currencyFormat.symbol)) {
                            // The configured symbol is added with one space on the chosen side,
                            // e.g. "€ 12.50" for LEFT or "12.50 €" for any other position. An
                            // empty symbol leaves the bare number.
                            if (currencyFormat.position == CurrencyFormat.CurrencyPosition.LEFT)
                                installationCredit = TextHelpers.appendThreeAndGet(new StringBuilder(), currencyFormat.symbol, " ", installationCredit);
                            else
                                installationCredit = TextHelpers.builderOfPair(installationCredit, " ").append(currencyFormat.symbol).toString();
                        }
                    } else {
                        installationCredit = currencyFormat.name + " " + credit;
                    }
                } else {
                    installationCredit = String.valueOf(credit);
                }
            }

            String localizationParam = lSharedPrefs.getString(
                    "APP_LANGUAGE_TWO_LETTER_CODE", null);

            // The language is switched only when a stored code differs from the default locale's
            // language. This runs before the label strings are read from resources below.
            if (Helpers.isNotEmpty(localizationParam) &&
                    !localizationParam.equalsIgnoreCase(Locale.getDefault().getLanguage())) {

                AppUtils.setLanguage(context, localizationParam);
            }

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_large);
            views.setTextViewText(R.id.credit, installationCredit);
            views.setTextViewText(R.id.tvCredit,
                    context.getResources().getString(R.string.widget_credit));
            views.setTextViewText(R.id.tvPurchase,
                    context.getResources().getString(R.string.widget_topup));

            //credit info
            Intent startActivityInfoIntent = new Intent(context, StartActivity.class);
            startActivityInfoIntent.setAction("com.bravirio.de.action.startactivity");
            startActivityInfoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityInfoIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // Each PendingIntent gets a request code drawn from 0 to 9999, with flags 0.
            int random = (int) (Math.random() * 10000);
            PendingIntent startActivityInfoPendingIntent = PendingIntent.getActivity(context, random, startActivityInfoIntent, 0);

            // Both info views open StartActivity through the same PendingIntent.
            views.setOnClickPendingIntent(R.id.info1, startActivityInfoPendingIntent);
            views.setOnClickPendingIntent(R.id.info2, startActivityInfoPendingIntent);


            // Purchase taps are attached only for registered users with a non-empty AUTH_TOKEN.
            // Otherwise this call sets no click intent on purchase1 or purchase2.
            if (lSharedPrefs.getBoolean("REGISTERED", false)
                    && Helpers.isNotEmpty(lSharedPrefs.getString(
                    "AUTH_TOKEN", null))) {

                Intent purchaseIntent = new Intent(context,
                        PurchaseSelection.class);
                purchaseIntent.setAction("com.bravirio.de.action.purchase");
                // The REFRESH_CREDIT extra is set to true on the purchase screen's intent.
                purchaseIntent.putExtra(IntentExtra.REFRESH_CREDIT.toString(), true);
                purchaseIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                purchaseIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                random = (int) (Math.random() * 10000);
                PendingIntent purchasePendingIntent = PendingIntent.getActivity(context, random,
                        purchaseIntent, 0);


                views.setOnClickPendingIntent(R.id.purchase1, purchasePendingIntent);
                views.setOnClickPendingIntent(R.id.purchase2, purchasePendingIntent);

            }


            // To update the AppWidget object
            appWidgetManager.updateAppWidget(appWidgetId, views);


        }
    }

}
