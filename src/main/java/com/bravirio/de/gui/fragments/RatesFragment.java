/*
 * Shows the rates screen: a header of top-country rates plus an SMS row, then the full rates list
 * from RatesAdapter, with a search bar that filters that list. onResume starts the rates load when
 * RatesManager is neither loaded nor loading. A RatesHandler message, a FinishMarker or a
 * successful ResultEvent then calls updateRates, which rebuilds the header and reloads the list.
 * Search is toggled through paired fade animations, and their listeners, RatesListFadeOutListener
 * and RatesSearchFadeOutListener, swap the title and the search layout when each fade ends. Fields
 * set in onCreate (activity, appContext) and onCreateView (views, animations) must exist before
 * onActivityCreated and updateRates use them.
 */
package com.bravirio.de.gui.fragments;

import static com.bravirio.de.utils.Helpers.isEmptyList;
import static com.bravirio.de.utils.Helpers.executeIfOnline;
import static com.bravirio.de.utils.Helpers.isNonNegative;
import static com.bravirio.de.utils.Helpers.isNotEmpty;
import static com.bravirio.de.utils.Helpers.handleSessionError;
import static com.bravirio.de.utils.Helpers.isNotEmptyList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.ListFragment;

import com.bravirio.de.api.request.GetPaymentOptionsRequest;
import com.bravirio.de.api.request.GetRatesRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.CurrencyFormatter;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.events.FinishMarker;
import com.bravirio.de.events.ResultEvent;
import com.bravirio.de.gui.dialogs.ErrorDialog;
import com.bravirio.de.gui.fragments.activities.PurchasePackages;
import com.bravirio.de.gui.fragments.activities.PurchaseSelection;
import com.bravirio.de.gui.fragments.adapters.RatesAdapter;
import com.bravirio.de.gui.fragments.adapters.RatesAdapter.SectionViewHolder;
import com.bravirio.de.json.entities.PaymentPackagesEntry;
import com.bravirio.de.json.entities.RatesEntry;
import com.bravirio.de.managers.PaymentPackagesManager;
import com.bravirio.de.managers.RatesManager;
import com.bravirio.de.sip.R;
import com.bravirio.de.tasks2.PaymentOptionsTask;
import com.bravirio.de.tasks2.RatesListTask;
import com.bravirio.de.tasks2.RatesPreRegisterTask;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.SectionScrollListener;
import com.bravirio.de.utils.UpdateDialogs;
import com.bravirio.de.utils.ListPositionStore.ListType;
import com.bravirio.de.widgets.MaterialEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

public class RatesFragment extends ListFragment implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher {
    private static final String TAG = RatesFragment.class.getName();
    private Animation titleFadeOutAnimation;
    private LinearLayout sectionLayout;
    private TextView descriptionText;
    private ListView listView;
    public MaterialEditText searchEditText;
    public ImageView closeButton;
    public Toolbar toolbar;
    public LinearLayout activityTitleLayout;
    private LinearLayout topRatesContainer;
    private SectionScrollListener pagingController;
    public RatesAdapter ratesAdapter;
    public RelativeLayout searchLayout;
    Activity activity;
    Context appContext;
    private Animation searchFadeOutAnimation;
    Animation fadeInAnimation;
    private View rootView;
    private RelativeLayout waitLayout;
    /**
     * Created with the fragment so the loading tasks started in onResume can report back through
     * it.
     */
    RatesHandler loadHandler = new RatesHandler(this);

    /**
     * Returns the lowest per-minute price among the landline rate, the mobile rate and each
     * package, where a package costs price / allowanceSeconds * 60. For example, landline 0.10,
     * mobile 0.20 and a package of 3.00 for 3600 seconds (0.05 per minute) give 0.05. When the
     * list fails the isEmptyList check, only the two phone rates count.
     */
    private float cheapestRate(RatesEntry rate, ArrayList<PaymentPackagesEntry> packages) {
        PaymentPackagesEntry paymentPackagesEntry;
        float cheapestRate = rate.getLandline();

        if(rate.getMobile() < cheapestRate) {
            cheapestRate = rate.getMobile();
        }

        if (!isEmptyList(packages)) {
            float rate2;
            // Callers pass a raw ArrayList cast, so each element is cast back to
            // PaymentPackagesEntry here.
            for (Object aPackage : packages) {
                paymentPackagesEntry = (PaymentPackagesEntry) aPackage;
                rate2 = (paymentPackagesEntry.getPrice() / paymentPackagesEntry.getAllowanceSeconds()) * 60f;
                if (cheapestRate > rate2) {
                    cheapestRate = rate2;
                }
            }
        }

        return cheapestRate;
    }

    /**
     * Runs after every edit of the search field and refilters the adapter with the full current
     * text.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String searchString = searchEditText.getText().toString();

        ratesAdapter.loadRates(searchString);
        ratesAdapter.notifyDataSetChanged();

        // Position 0 is the top-rates header added in onActivityCreated, so 1 is the first adapter
        // row.
        listView.setSelection(1);
    }

    /**
     * Specifies the visibility state of the search bar
     *
     * @param visible <code>boolean</code> that determines if the search bar is visible or not
     */
    public void setSearchVisible(boolean visible) {
        // Showing the bar starts only the title fade-out; RatesListFadeOutListener reveals the
        // search layout when that fade ends. Hiding works the other way round through
        // RatesSearchFadeOutListener, which also restores the search menu item.
        if (visible) {
            searchEditText.setHintResource(R.string.ab_search_rates);
            // 15 is the id RatesSearchFadeOutListener gives the search menu item, so the item is
            // gone while the bar is open.
            toolbar.getMenu().removeItem(15);
            activityTitleLayout.startAnimation(titleFadeOutAnimation);
            searchEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(activity.getCurrentFocus(), InputMethodManager.SHOW_FORCED);
        } else {
            searchLayout.startAnimation(searchFadeOutAnimation);
            AppUtils.hideKeyboard(appContext, activity.getCurrentFocus());
        }
    }

    /**
     * Updates the rates by traversing the provided rate length array. After that it calls the
     * rate adapter to load them.
     */
    public void updateRates() {
        // Does nothing until onActivityCreated has built the adapter, so events or handler
        // messages that arrive earlier change nothing.
        if (ratesAdapter != null) {
            if (PaymentPackagesManager.getInstance().getPackageCount() > 0) {
                descriptionText.setText(R.string.rates_description);
            } else {
                String description = activity.getResources().getString(R.string.rates_description_without_packages);
                String currency = AppPreferences.getCurrency();
                String currencyName;
                // The currency name stays empty when no currency is stored or its format entry has
                // negative decimal places, so the format string still gets an argument.
                if (isNotEmpty(currency) && CurrencyFormatter.findCurrency(currency).decimalPlaces >= 0) {
                    currencyName = CurrencyFormatter.findCurrency(currency).name;
                } else {
                    currencyName = "";
                }
                descriptionText.setText(String.format(description, currencyName));
            }

            ArrayList<RatesEntry> ratesEntries = RatesManager.getInstance().getTopRates();
            Drawable flag;
            String cca3;
            View entryView;

            // Clearing first keeps repeated calls from stacking duplicate rows.
            topRatesContainer.removeAllViews();
            topRatesContainer.setBackgroundColor(appContext.getResources().getColor(R.color.classic_backgroundColor));
            for (RatesEntry rate : ratesEntries) {
                entryView = activity.getLayoutInflater().inflate(R.layout.adapter_top_rates, null);

                try {
                    // The flag is looked up by the drawable name "r_" plus the lower-cased country
                    // code. When no such drawable exists, getIdentifier returns 0 and getDrawable
                    // throws, so the flag is hidden instead.
                    flag = activity.getResources().getDrawable(activity.getResources().getIdentifier("r_" + rate.getCca3().toLowerCase(), "drawable", activity.getPackageName()));
                    ((ImageView) entryView.findViewById(R.id.ivFlag)).setImageDrawable(flag);
                } catch (Exception ex) {
                    entryView.findViewById(R.id.ivFlag).setVisibility(View.INVISIBLE);
                }

                ((TextView) entryView.findViewById(R.id.tvCountry)).setText(rate.countryName);
                // Equal landline and mobile rates use the rates_for wording and different ones use
                // rates_from. Both show cheapestRate computed with that country's packages.
                if (Float.compare(rate.getLandline(), rate.getMobile()) == 0) {
                    ((TextView) entryView.findViewById(R.id.tvRate)).setText(String.format(appContext.getResources().getString(R.string.rates_for),
                            CurrencyFormatter.formatAmount(appContext, cheapestRate(rate, (ArrayList) PaymentPackagesManager.getInstance().getPackagesByCountry().get(rate.getCca3())))));
                } else {
                    ((TextView) entryView.findViewById(R.id.tvRate)).setText(String.format(appContext.getResources().getString(R.string.rates_from),
                            CurrencyFormatter.formatAmount(appContext, cheapestRate(rate, (ArrayList) PaymentPackagesManager.getInstance().getPackagesByCountry().get(rate.getCca3())))));
                }

                // Only countries that have packages get the deal label and a click listener bound
                // to that rate; the others get the generic purchase selection listener.
                if (PaymentPackagesManager.getInstance().getPackagesByCountry().containsKey(rate.getCca3())) {
                    entryView.findViewById(R.id.tvDeal).setVisibility(View.VISIBLE);
                    entryView.setOnClickListener(new CountryPurchaseClickListener(this, rate));
                } else {
                    entryView.setOnClickListener(new PurchaseSelectionClickListener(this));
                }
                topRatesContainer.addView(entryView);
            }

            // This row is added after the if, so it appears in both cases; only its content and
            // click listener depend on the isNotEmptyList check.
            entryView = activity.getLayoutInflater().inflate(R.layout.adapter_top_rates, null);
            if (isNotEmptyList(RatesManager.getInstance().getSmsRates())) {
                flag = appContext.getResources().getDrawable(R.drawable.r_sms);
                flag = androidx.core.graphics.drawable.DrawableCompat.wrap(flag);
                flag.setTintList(ColorStateList.valueOf(appContext.getResources().getColor(R.color.classic_textColorSecondary)));
                ((ImageView) entryView.findViewById(R.id.ivFlag)).setImageDrawable(flag);

                // Here cca3 holds the SMS label, not a country code; the price shown is the SMS
                // rate of the first entry in the SMS list.
                cca3 = appContext.getResources().getString(R.string.send_sms);
                ((TextView) entryView.findViewById(R.id.tvCountry)).setText(cca3);
                ((TextView) entryView.findViewById(R.id.tvRate)).setText(
                        CurrencyFormatter.formatAmount(appContext, ((RatesEntry) RatesManager.getInstance().getSmsRates().get(0)).getSms()));
                entryView.setOnClickListener(new PurchaseSelectionLauncher(this));
            }
            topRatesContainer.addView(entryView);

            // Null is passed instead of a search string, unlike afterTextChanged, which passes the
            // typed text.
            ratesAdapter.loadRates(null);
            ratesAdapter.notifyDataSetChanged();

            waitLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = getListView();

        if (!UpdateDialogs.isSdkAtLeast(11)) {
            listView.setVerticalScrollBarEnabled(true);
        }

        // The scroll listener must exist before the adapter, which takes it as a constructor
        // argument.
        pagingController = new SectionScrollListener(appContext, listView,
                sectionLayout, 32, SectionViewHolder.class, ListType.RATES, true);

        // The top-rates container is inflated once as the list header; updateRates later fills its
        // rows and its description.
        View rates = activity.getLayoutInflater().inflate(R.layout.adapter_top_rates_container, null);
        topRatesContainer = rates.findViewById(R.id.llTopRatesContainer);
        descriptionText = rates.findViewById(R.id.tvDescription);

        LinearLayout linearLayout = new LinearLayout(appContext);
        // The footer is a blank layout one third of the screen tall, for example 640 px on a 1920
        // px screen.
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, (AppUtils.getScreenHeight(activity) / 3));
        linearLayout.setLayoutParams(layoutParams);
        ratesAdapter = new RatesAdapter(activity, listView, pagingController);

        // Header and footer are added before setAdapter, which older ListView versions require.
        // The header also shifts every adapter position by one, which afterTextChanged and
        // onItemClick account for.
        listView.addHeaderView(rates);
        listView.addFooterView(linearLayout);
        listView.setAdapter(ratesAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onClick(View v) {
        // Clearing the text fires afterTextChanged, so the list is reloaded with an empty search
        // string before the bar fades out.
        if (v.getId() == R.id.ivClose) {
            searchEditText.setText("");
            setSearchVisible(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity and appContext are cached here because onCreateView and every later callback
        // use them.
        activity = getActivity();
        appContext = activity.getApplicationContext();

        // Registered for the whole fragment lifetime, which matches the unregister call in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_rates, container, false);
        ActivityUtils.setupToolbar(activity, R.string.settings_rates, rootView, null);
        waitLayout = (RelativeLayout) rootView.findViewById(R.id.rlWait);

        sectionLayout = (LinearLayout) rootView.findViewById(R.id.rlSection);
        sectionLayout.setVisibility(View.GONE);

        toolbar = rootView.findViewById(R.id.toolbar);
        activityTitleLayout = rootView.findViewById(R.id.llActivityTitle);
        searchLayout = rootView.findViewById(R.id.rlSearch);
        searchEditText = rootView.findViewById(R.id.etSearch);
        searchEditText.addTextWatcher(this);
        closeButton = rootView.findViewById(R.id.ivClose);
        closeButton.setOnClickListener(this);

        searchFadeOutAnimation = AnimationUtils.loadAnimation(
                appContext, R.anim.fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(
                appContext, R.anim.fade_in);
        // The title gets its own fade-out instance because each animation carries its own
        // listener; the single fade-in instance is shared by both listeners.
        titleFadeOutAnimation = AnimationUtils.loadAnimation(
                appContext, R.anim.fade_out);
        searchFadeOutAnimation.setAnimationListener(new RatesSearchFadeOutListener(this));
        titleFadeOutAnimation.setAnimationListener(new RatesListFadeOutListener(this));

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(FinishMarker marker) {
        Objects.requireNonNull(marker);
        String event = "LoadRatesEvent: " + FinishMarker.FinishMarkerKind.FINISH;

        // The section header shows the symbol and code of the stored currency before the list is
        // rebuilt.
        TextView sectionInfoText = rootView.findViewById(R.id.tvSectionTextInfo);
        sectionInfoText.setText(String.format(
                appContext.getResources().getString(R.string.rates_in),
                CurrencyFormatter.findCurrency(AppPreferences.getCurrency()).symbol, AppPreferences.getCurrency()));

        updateRates();
        waitLayout.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Subtracts 1 for the header row at position 0. A null rate starts no activity, but the
        // search is still reset.
        RatesEntry rate = ratesAdapter.getItem(position - 1);
        // Rates marked with a deal price open PurchasePackages for that country; other rates open
        // PurchaseSelection.
        if ((rate != null) && isNotEmpty(rate.isDealPrice)) {
            Intent intent = new Intent(appContext, PurchasePackages.class);
            intent.putExtra(IntentExtra.PURCHASE_PACKAGES_COUNTRY_CODE.toString(), rate.getCca3());
            activity.startActivity(intent);
        } else if (rate != null) {
            startActivity(new Intent(appContext, PurchaseSelection.class));
        }
        // Clearing the search runs afterTextChanged, so the unfiltered list is back after any row
        // click.
        searchEditText.setText("");
        if (searchLayout.getVisibility() == View.VISIBLE) {
            setSearchVisible(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        pagingController.saveScrollPosition();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the position saved in onPause, passing the adapter's current row count.
        pagingController.restoreScrollPosition(ratesAdapter.getCount());

        // Checking isLoading as well keeps a repeated resume from starting a second load while one
        // is running.
        if (!RatesManager.getInstance().isLoaded() && !RatesManager.getInstance().isLoading()) {
            if (AppUtils.checkNetworkConnected(activity, R.string.network_message)) {
                // Users who still need registration go through RatesPreRegisterTask, the others
                // through RatesListTask. Both report to loadHandler and run on the shared thread
                // pool executor.
                if (AppPreferences.needsRegistration()) {
                    RatesPreRegisterTask ratePurchaseTask =
                            new RatesPreRegisterTask(loadHandler, appContext);
                    ratePurchaseTask.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});

                } else {
                    GetRatesRequest getRateLengthRequest = new GetRatesRequest(appContext);
                    RatesListTask ratesListTask = new RatesListTask(loadHandler,
                            getRateLengthRequest, appContext);
                    ratesListTask.executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                }
            }
        } else {
            // Rates that are already loaded are shown at once, without a new request.
            if (RatesManager.getInstance().isLoaded()) {
                updateRates();
            }
        }

        if (!PaymentPackagesManager.getInstance().isLoaded() && !PaymentPackagesManager.getInstance().isLoading()) {
            // Fetches the list of all available payment packages
            GetPaymentOptionsRequest getPaymentPackagesRequest = new GetPaymentOptionsRequest(appContext);
            // No handler is passed, so this task sends this fragment no message.
            PaymentOptionsTask paymentOptionsTask = new PaymentOptionsTask(null,
                    getPaymentPackagesRequest, appContext);
            executeIfOnline(appContext, paymentOptionsTask, new Void[]{});
        }
    }

    @Subscribe
    public void onEvent(ResultEvent event) {
        // Results are ignored until the rates have loaded. Ordinal 0 rebuilds the view, and any
        // other outcome only hides the wait layout.
        if (RatesManager.getInstance().isLoaded()) {
            switch (event.outcome.ordinal()) {
                case 0:
                    updateRates();
                    break;
                default:
            }

            waitLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Receives the results of the rates loading tasks.
     */
    static class RatesHandler extends Handler {
        /**
         * The weak reference lets the fragment be collected while messages are still queued; once
         * it is gone, messages are dropped.
         */
        WeakReference<RatesFragment> fragmentRef;

        RatesHandler(RatesFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message message) {
            final RatesFragment fragment = fragmentRef.get();

            // Negative codes are skipped. For every other code the wait layout is hidden,
            // whichever case follows.
            if (isNonNegative(message.what) && (fragment != null)) {
                EventCode event = EventCode.fromCode(message.what);
                String logMessage = "HANDLER MESSAGE RECEIVED: " + event;

                fragment.waitLayout.setVisibility(View.GONE);
                // Dispatches on the ordinal of the EventCode decoded from message.what.
                switch (event.ordinal()) {
                    case 138:
                        fragment.updateRates();
                        break;
                    case 139: // Displays an error for the user
                        // obj must be an Exception for this message; any other type throws
                        // ClassCastException. The generic dialog appears only when handleSessionError returns
                        // false.
                        Exception ex = (Exception) message.obj;
                        if(!handleSessionError(fragment.appContext, ex, true)) {
                            ErrorDialog errorDialog = new ErrorDialog(fragment.activity,
                                    R.string.paypal_error);
                            errorDialog.buildDialog();
                            errorDialog.show();
                        }
                        break;
                    default:
                }
            }
        }
    }
}
