/*
 * Shows the purchase choices for one country: a general credit package, which is the first catalog
 * product, plus up to two country packages, "smart" at display position 1 and "best" at display
 * position 2. onCreate reads the upper-cased three-letter code from the arguments, derives the
 * two-letter code, and looks up the rate and packages in the RatesCatalog and PaymentCatalog
 * singletons, finishing the activity if anything is missing. onCreateView renders prices, minute
 * allowances and per-minute rates from those fields. A tap opens a web view with the purchase URL
 * and login post data; when it returns, account data and payment options are reloaded. The
 * fragment is registered with EventBus from onCreate to onDestroy, and an OK ResultEvent re-reads
 * the packages and may hide a container.
 */
package com.bravirio.de.gui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravirio.de.utils.Helpers;
import androidx.fragment.app.Fragment;

import com.bravirio.de.api.request.GetAccountDataRequest;
import com.bravirio.de.api.request.GetPaymentOptionsRequest;
import com.bravirio.billing.CountryCodes;
import com.bravirio.billing.PaymentCatalog;
import com.bravirio.billing.RatesCatalog;
import com.bravirio.de.core.CurrencyFormatter;
import com.bravirio.de.core.FinishAction;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.core.ScreenType;
import com.bravirio.de.credit.CreditUrls;
import com.bravirio.de.events.ResultEvent;
import com.bravirio.de.gui.Main;
import com.bravirio.de.gui.dialogs.NetworkSettingsDialog;
import com.bravirio.de.gui.fragments.activities.WebViewAccountLocked;
import com.bravirio.de.gui.fragments.activities.WebViewActivity;
import com.bravirio.de.json.entities.PaymentPackagesEntry;
import com.bravirio.de.json.entities.PaymentProductEntry;
import com.bravirio.de.json.entities.RatesEntry;
import com.bravirio.de.tasks2.AccountDataTask;
import com.bravirio.de.tasks2.PaymentOptionsTask;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

public class PurchasePackagesFragment extends Fragment implements View.OnClickListener
{
    private static final String             TAG = PurchasePackagesFragment.class.getName();

    private Context                         context;
    private Activity                        activity;

    /**
     * Upper-cased three-letter code. It appears in the toolbar and texts and is the key into
     * getPackagesByCountry.
     */
    private String                          countryCode;
    /**
     * Two-letter code, used only to find the flag drawable "s_" + lower-case code.
     */
    private String                          countryIso;

    private LinearLayout    smartContainer;
    private LinearLayout    bestContainer;

    /**
     * The first RatesCatalog entry whose getCca3 equals countryCode, or null if none matches.
     */
    private RatesEntry      rates;

    /**
     * First catalog product, shown as the general package.
     */
    private PaymentProductEntry product;

    /**
     * Country packages. Only entries with display position 1 or 2 are shown.
     */
    private ArrayList<PaymentPackagesEntry> packages;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent)
    {
        // takes requestCode as parameter, to know which activity called the callback
        // and resultCode to know what is the return value.

        ScreenType request = ScreenType.fromIndex(requestCode);
        // Both codes are converted to enums. Only PURCHASE_WEBVIEW triggers a refresh, whatever the
        // result code.
        FinishAction verdict = FinishAction.fromIndex(resultCode);

        String message1 = "RequestCode: " + request;
        String message2 = "ActivityResult: " + verdict;

        // The request code arrives as 2 from onClick and is mapped to a ScreenType by fromIndex.
        switch(request)
        {
            case PURCHASE_WEBVIEW:

                // Both tasks are started on the thread pool and are not awaited, so they run in
                // parallel with each other and with the UI.
                AsyncTask<Void, Void, Boolean> taskAccount = new AccountDataTask(null, new GetAccountDataRequest(context), context, false, false, false);
                taskAccount.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                AsyncTask<Void, Void, Boolean> taskPayments = new PaymentOptionsTask(null, new GetPaymentOptionsRequest(context), context);
                taskPayments.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View button)
    {
        // check for Network connectivity
        if(!AppUtils.isNetworkConnected(context))
        {
            NetworkSettingsDialog dialog = new NetworkSettingsDialog(activity, R.string.network_message, R.string.network_btn_ok_settings);
            dialog.build();
            dialog.show();
            return;
        }

        String url = null;

        PaymentPackagesEntry tmpSmartEntry = null;
        PaymentPackagesEntry tmpBestEntry = null;

        // Same scan as in onCreateView, and the two must stay in step. The last entry at each
        // position wins, so with positions [1, 2, 1] the smart entry is the third one.
        for(PaymentPackagesEntry entry : packages)
        {
            if(entry.getDisplayPosition() == 1)
            {
                tmpSmartEntry = entry;
            }
            else if(entry.getDisplayPosition() == 2)
            {
                tmpBestEntry = entry;
            }
        }

        // The general container always uses the plain credit URL. The two package containers use
        // the URL of their package's id.
        switch(button.getId())
        {
            case R.id.llInterContainer:
                url = CreditUrls.getAddCreditUrl();
                break;
            case R.id.llSmartContainer:
                if(tmpSmartEntry != null)
                {
                    url = CreditUrls.getAddCreditUrlForProduct(tmpSmartEntry.getId());
                }
                break;
            case R.id.llBestContainer:
                if(tmpBestEntry != null)
                {
                    url = CreditUrls.getAddCreditUrlForProduct(tmpBestEntry.getId());
                }
                break;
            default:
                break;
        }

        Intent intent;
        Activity activity = getActivity();
        // A Main host opens WebViewActivity, and any other host opens WebViewAccountLocked.
        if(activity instanceof Main)
        {
            intent = new Intent(context, WebViewActivity.class);
        }
        else
        {
            intent = new Intent(context, WebViewAccountLocked.class);
        }
        // Falls back to the general credit URL when the tapped package is missing or the click
        // came from some other view.
        if(Helpers.isEmpty(url))
        {
            url = CreditUrls.getAddCreditUrl();
        }

        intent.putExtra(IntentExtra.WEBVIEW_URL.toString(), url);
        intent.putExtra(IntentExtra.WEBVIEW_POST.toString(), CreditUrls.buildLoginParams(context));
        // Passed as an int resource id, not as resolved text.
        intent.putExtra(IntentExtra.WEBVIEW_TITLE.toString(), R.string.ab_purchase);

        // Started from the fragment, so the result comes back to this fragment's onActivityResult
        // with request code 2.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        activity = getActivity();
        context = activity.getApplicationContext();

        // Paired with the unregister call in onDestroy. EventBus throws if the same subscriber is
        // registered twice.
        EventBus.getDefault().register(this);

        try
        {
            // get extras
            Bundle extras = getArguments();
            // finish() does not stop this method. With null extras, the getString call below
            // throws, and the catch block calls finish again.
            if(extras == null || Helpers.isEmpty(extras.getString(IntentExtra.PURCHASE_PACKAGES_COUNTRY_CODE.toString())))
            {
                // No countrycode, destroy activity
                activity.finish();
            }

            // Extracts the countrycode
            countryCode = extras.getString(IntentExtra.PURCHASE_PACKAGES_COUNTRY_CODE.toString()).toUpperCase();

            // Converts the 3-letter countrycode to 2-letter countrycode
            if(!"ant".equalsIgnoreCase(countryCode))
            {
                // A null result from getCountry2 throws here and leads to finish in the catch
                // block.
                countryIso = CountryCodes.getInstance().getCountry2(countryCode).toUpperCase();
            }
            else
            {
                // set Antilles
                countryIso = "AN";
            }

            // Check if we have 2-letter and 3-letter countrycode
            if(Helpers.isEmpty(countryIso) || Helpers.isEmpty(countryCode))
            {
                // Don't have countrycode, destroy activity
                activity.finish();
            }

            // Searches for current rates
            ArrayList<RatesEntry> ratesList = RatesCatalog.getInstance().getAllRates();

            // Traverses the countrylist from RatesCatalog and finds a country
            // that matches our countrycode
            for(RatesEntry rate : ratesList)
            {
                // The comparison uses the upper-cased code, and the loop stops at the first match.
                if(Helpers.equal(rate.getCca3(), countryCode))
                {
                    rates = rate;
                    break;
                }
            }

            // Extracts the interbuddy-package from catalog
            product = PaymentCatalog.getInstance().getProducts().get(0);

            // Extracts the packages-list from catalog, using countrycode as key
            packages = PaymentCatalog.getInstance().getPackagesByCountry().get(countryCode);

            // Check that packages-list and rates-list are ok.
            if(Helpers.isEmptyList(packages) || rates == null || product == null)
            {
                activity.finish();
            }
        }
        catch(Exception e)
        {
            // Exception, destroy activity
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.activity_purchase_packages, container, false);

        // The toolbar title is the format string filled with the three-letter code. A null
        // listener means toolbar taps are not routed to onClick.
        ActivityUtils.setupToolbar(activity, String.format(context.getResources().getString(R.string.ab_purchase_packages), countryCode), v, null);

        try
        {
            ImageView flagView = (ImageView) v.findViewById(R.id.ivFlag);
            // For example, the two-letter code "DE" looks up drawable "s_de". A null countryIso
            // throws here, and the catch block hides the flag instead.
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), this.activity.getResources().getIdentifier("s_" + countryIso.toLowerCase(), "drawable", this.activity.getPackageName()));
            flagView.setImageBitmap(Helpers.cropToCircle(bitmap));
        }
        catch(Exception e)
        {
            try
            {
                // Returns the bare layout if even hiding the flag fails, so no texts or click
                // listeners are set.
                v.findViewById(R.id.ivFlag).setVisibility(View.INVISIBLE);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                return v;
            }
        }

        try
        {
            if(!"ant".equalsIgnoreCase(countryCode))
            {
                ((TextView) v.findViewById(R.id.tvCountry)).setText(CountryCodes.getInstance().getDisplayName(countryCode));
            }
            else
            {
                ((TextView) v.findViewById(R.id.tvCountry)).setText(R.string.payment_package_antilles);
            }

            PaymentPackagesEntry tmpSmartEntry = null;
            PaymentPackagesEntry tmpBestEntry = null;

            for(PaymentPackagesEntry entry : packages)
            {
                if(entry.getDisplayPosition() == 1)
                {
                    tmpSmartEntry = entry;
                }
                else if(entry.getDisplayPosition() == 2)
                {
                    tmpBestEntry = entry;
                }
            }

            smartContainer = (LinearLayout) v.findViewById(R.id.llSmartContainer);
            bestContainer = (LinearLayout) v.findViewById(R.id.llBestContainer);

            // Multiplied by 100 and formatted with the default locale, so 0.019 shows as "1.9", or
            // as "1,9" where a comma is the decimal separator.
            String landlineRate = String.format("%.1f", (rates.getLandline() * 100.0F));
            String mobileRate = String.format("%.1f", (rates.getMobile() * 100.0F));

            ((TextView) v.findViewById(R.id.tvInterCountries)).setText(String.format(context.getResources().getString(R.string.payment_package_countries),
                    countryCode, RatesCatalog.getInstance().getAllRates().size() - 1));
            ((TextView) v.findViewById(R.id.tvInterPrice)).setText(CurrencyFormatter.formatCurrencyWithAltSymbol(product.getPrice(), product.getCurrency()));
            ((TextView) v.findViewById(R.id.tvInterMaxMin)).setText(String.format(context.getResources().getString(R.string.payment_package_max_min),
                    ((int) ((product.getPrice()) / ((rates.getLandline() < rates.getMobile()) ? rates.getLandline() : rates.getMobile())))));
            ((TextView) v.findViewById(R.id.tvInterLandline)).setText(String.format(context.getResources().getString(R.string.payment_package_landline), landlineRate));
            ((TextView) v.findViewById(R.id.tvInterMobile)).setText(String.format(context.getResources().getString(R.string.payment_package_mobile), mobileRate));
            // The general container is always clickable. The package containers get a listener
            // only when their entry exists.
            v.findViewById(R.id.llInterContainer).setOnClickListener(this);

            if(tmpSmartEntry != null)
            {
                // Price per second times 60 seconds times 100. For example, price 5 with 18000
                // seconds gives 5 / 18000 * 6000 = 1.67, shown as "1.7". The same rate fills both
                // the landline and mobile lines.
                String smartRate = String.format("%.1f", (tmpSmartEntry.getPrice() / tmpSmartEntry.getAllowanceSeconds() * (100 * 60)));
                ((TextView) v.findViewById(R.id.tvSmartPrice)).setText(CurrencyFormatter.formatCurrencyWithAltSymbol(tmpSmartEntry.getPrice(), tmpSmartEntry.getCurrency()));
                ((TextView) v.findViewById(R.id.tvSmartCountries)).setText(countryCode);
                ((TextView) v.findViewById(R.id.tvSmartMaxMin)).setText(String.format(context.getResources().getString(R.string.payment_package_minutes),
                        tmpSmartEntry.getAllowanceSeconds() / 60));

                String tmp = "";
                // A period length above 1 takes the plural string. A period type of "days", in any
                // case, selects day strings, and every other type selects month strings. For
                // example, 1 "days" gives the singular day string and 3 "weeks" gives the plural
                // month string.
                if(tmpSmartEntry.getPeriodLength() > 1)
                {
                    tmp = "days".equalsIgnoreCase(tmpSmartEntry.getPeriodType()) ? context.getResources().getString(R.string.payment_package_days)
                            : context.getResources().getString(R.string.payment_package_months);
                }
                else
                {
                    tmp = "days".equalsIgnoreCase(tmpSmartEntry.getPeriodType()) ? context.getResources().getString(R.string.payment_package_day)
                            : context.getResources().getString(R.string.payment_package_month);
                }

                ((TextView) v.findViewById(R.id.tvSmartValid)).setText(String.format(context.getResources().getString(R.string.payment_package_valid),
                        tmpSmartEntry.getPeriodLength(), tmp));
                ((TextView) v.findViewById(R.id.tvSmartLandline)).setText(String.format(context.getResources().getString(R.string.payment_package_landline), smartRate));
                ((TextView) v.findViewById(R.id.tvSmartMobile)).setText(String.format(context.getResources().getString(R.string.payment_package_mobile), smartRate));
                smartContainer.setOnClickListener(this);
            }
            else
            {
                // A hidden container gets no click listener, so onClick is never called with its
                // id.
                smartContainer.setVisibility(View.GONE);
            }

            if(tmpBestEntry != null)
            {
                // Same derivation as smartRate, applied to the position-2 entry.
                String bestRate = String.format("%.1f", (tmpBestEntry.getPrice() / tmpBestEntry.getAllowanceSeconds() * (100 * 60)));
                ((TextView) v.findViewById(R.id.tvBestPrice)).setText(CurrencyFormatter.formatCurrencyWithAltSymbol(tmpBestEntry.getPrice(), tmpBestEntry.getCurrency()));
                ((TextView) v.findViewById(R.id.tvBestCountries)).setText(countryCode);
                ((TextView) v.findViewById(R.id.tvBestMaxMin)).setText(String.format(context.getResources().getString(R.string.payment_package_minutes),
                        tmpBestEntry.getAllowanceSeconds() / 60));

                String tmp = "";
                if(tmpBestEntry.getPeriodLength() > 1)
                {
                    tmp = "days".equalsIgnoreCase(tmpBestEntry.getPeriodType()) ? context.getResources().getString(R.string.payment_package_days)
                            : context.getResources().getString(R.string.payment_package_months);
                }
                else
                {
                    tmp = "days".equalsIgnoreCase(tmpBestEntry.getPeriodType()) ? context.getResources().getString(R.string.payment_package_day)
                            : context.getResources().getString(R.string.payment_package_month);
                }

                ((TextView) v.findViewById(R.id.tvBestValid)).setText(String.format(context.getResources().getString(R.string.payment_package_valid),
                        tmpBestEntry.getPeriodLength(), tmp));
                ((TextView) v.findViewById(R.id.tvBestLandline)).setText(String.format(context.getResources().getString(R.string.payment_package_landline), bestRate));
                ((TextView) v.findViewById(R.id.tvBestMobile)).setText(String.format(context.getResources().getString(R.string.payment_package_mobile), bestRate));
                bestContainer.setOnClickListener(this);
            }
            else
            {
                bestContainer.setVisibility(View.GONE);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return v;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Stops ResultEvent delivery once the fragment is destroyed.
        EventBus.getDefault().unregister(this);
    }

    /**
     * No threadMode is given, so EventBus calls this on the thread that posts the event.
     */
    @Subscribe
    public void onEvent(ResultEvent event)
    {
        String message = "GetPaymentProductsEvent: " + event.outcome;
        // receive Results from PaymentProducts

        // Check if request succeeded and update values accordingly
        if(event.outcome == ResultEvent.Outcome.OK)
        {
            // Extracts the packages-list from catalog, using countrycode as key
            ArrayList<PaymentPackagesEntry> tmpPackages = PaymentCatalog.getInstance().getPackagesByCountry().get(countryCode);

            if(Helpers.isEmptyList(tmpPackages))
            {
                // No packages for this country remain, so the screen closes.
                activity.finish();
            }
            else
            {
                // Only applies when exactly one package is left. A lone position-1 package hides
                // "best", and a lone position-2 package hides "smart". Containers hidden earlier
                // are never shown again here.
                if(tmpPackages.size() == 1 && tmpPackages.get(0).getDisplayPosition() == 1)
                {
                    bestContainer.setVisibility(View.GONE);
                }
                if(tmpPackages.size() == 1 && tmpPackages.get(0).getDisplayPosition() == 2)
                {
                    smartContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }
}
