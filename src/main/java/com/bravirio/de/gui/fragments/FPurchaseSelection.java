/*
 * Fragment that shows the account credit, the call packages already bought, buyable credit
 * products and per-country package offers, and routes taps to registration, bonus-code, package or
 * web payment screens. Its data comes from the PaymentCatalog and RatesCatalog singletons.
 * Lifecycle calls and EventBus events decide when refreshCredit, updatePurchasedPackages,
 * updatePurchaseOptions and updatePackageList redraw from that data. onCreateView must bind the
 * views before any of these run, and updatePurchasedPackages is called before
 * updatePurchaseOptions because it resets the shared rowCount colour index. The hosting activity,
 * Main or PurchaseSelection, decides whether the in-app or the standalone variant of each
 * destination screen opens.
 */
package com.bravirio.de.gui.fragments;

import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;


import com.bravirio.de.api.request.GetAccountCreditBuilder;
import com.bravirio.de.api.request.GetAccountDataRequest;
import com.bravirio.de.api.request.GetRatesRequest;
import com.bravirio.de.tasks2.AccountDataTask;
import com.bravirio.de.tasks2.CreditReadTask;
import com.bravirio.de.tasks2.RatesListTask;
import com.bravirio.billing.PaymentCatalog;
import com.bravirio.billing.RatesCatalog;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.FinishAction;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.credit.CreditUrls;
import com.bravirio.de.events.FinishMarker;
import com.bravirio.de.events.LoadCreditEvent;
import com.bravirio.de.events.ResultEvent;
import com.bravirio.de.errors.ApiException;
import com.bravirio.de.gui.Main;
import com.bravirio.de.gui.dialogs.NetworkSettingsDialog;
import com.bravirio.de.gui.dialogs.RegistrationDialog;
import com.bravirio.de.gui.fragments.activities.PurchasePackages;
import com.bravirio.de.gui.fragments.activities.PurchasePackagesInApp;
import com.bravirio.de.gui.fragments.activities.PurchaseSelection;
import com.bravirio.de.gui.fragments.activities.RedeemBonusCode;
import com.bravirio.de.gui.fragments.activities.RedeemBonusCodeInApp;
import com.bravirio.de.gui.fragments.activities.RegistrationNew;
import com.bravirio.de.gui.fragments.activities.WebViewAccountLocked;
import com.bravirio.de.gui.fragments.activities.WebViewActivity;
import com.bravirio.de.gui.tasks.LogoutManager;
import com.bravirio.de.json.entities.PaymentPackagesEntry;
import com.bravirio.de.json.entities.PaymentPackagesPurchasedEntry;
import com.bravirio.de.json.entities.PaymentProductEntry;
import com.bravirio.de.json.entities.RatesEntry;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.AnalyticsTracker;
import com.bravirio.de.utils.AppUtils;
import com.bravirio.de.utils.MaterialColors;
import com.bravirio.de.utils.UpdateDialogs;
import com.bravirio.de.widgets.MaterialEditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Serves as the TextWatcher for the host's search field and as the one click listener for buttons
 * and inflated rows, dispatching on view id and, for list rows, on the view tag.
 */
public class FPurchaseSelection extends Fragment implements TextWatcher,
View.OnClickListener {
    private final static String TAG = FPurchaseSelection.class.getName();
    private Main mainActivity = null;
    private PurchaseSelection purchaseActivity = null;
    private AppCompatActivity activity = null;
    private Context context = null;
    /**
     * True while a credit read or account data reload is in flight. Only the LoadCreditEvent
     * handler clears it, and while it is set, taps on the credit icon or text start no new read.
     */
    private boolean sending = false;
    private TextView creditText = null;
    private LinearLayout creditContainer = null;
    private ImageView creditIcon = null;
    private Animation rotateAnimation = null;
    private LinearLayout creditTopContainer = null;
    /**
     * Running row index passed to MaterialColors to tint each row's bubble.
     * updatePurchasedPackages resets it to 0, and every row added by the three list builders
     * increments it, so colours continue across sections.
     */
    private int rowCount = 0;
    private LinearLayout packageContainer = null;
    private TextView errorText = null;
    private RelativeLayout waitLayout = null;
    private LinearLayout packageSectionContainer = null;
    private LinearLayout creditContainerHead = null;
    private TextView creditHeadline = null;
    private ImageView switchOpen = null;
    private ImageView switchClose = null;
    private LinearLayout purchasedPackagesContainer = null;
    private LinearLayout purchasedPackagesHead = null;
    /**
     * Set while an animateSwitch timer runs, so a second tap cannot start an overlapping slide.
     */
    private boolean animating = false;
    private ScrollView scrollView = null;
    private LinearLayout productButtonsContainer = null;
    private Button productButton = null;
    private Button redeemButton = null;
    private ImageView packageIcon = null;
    private RelativeLayout inAppLayout = null;
    private RelativeLayout appPreviewLayout = null;
    private TextView appPreviewText = null;
    private Button appPreviewButton = null;
    private ImageView paymentIdIcon = null;
    private ImageView paymentDdIcon = null;
    private LinearLayout paymentCcContainer = null;
    private ImageView paymentSuIcon = null;
    private ImageView paymentPpIcon = null;
    private ImageView paymentPsIcon = null;
    private LinearLayout paymentOptionsContainer = null;
    private SharedPreferences prefs = null;
    /**
     * Offer fields are refreshed from preferences each time updatePurchaseOptions builds the
     * credit product rows.
     */
    private int offerPercentage = 0;
    private long offerExpire = 0;
    private boolean offerActive = false;
	private RelativeLayout animContainer = null;
	/**
	 * Pixel height of the purchased-packages panel, 80 dp per package plus 47 dp. animateSwitch
	 * also uses it as the animation length in milliseconds. For example, two packages at density 2
	 * give 2*160+94 = 414 px and 414 ms.
	 */
	private int purchasedHeight = 0;

	// WidgetsUI
	private MaterialEditText searchEditText = null;

	/**
	 * Closes the toolbar's search field that menu 14 opened and shows the title again.
	 */
	public void clearSearchState() {
		activity.findViewById(R.id.rlSearch).setVisibility(View.GONE);
		activity.findViewById(R.id.llActivityTitle).setVisibility(View.VISIBLE);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Filters only the country package rows. An empty query shows every row. Otherwise a row
		// stays visible when its country name contains the query, ignoring case, or its tag starts
		// with it. For example, "man" keeps "Germany", and "DE" keeps the row tagged "DEU".
		String search = searchEditText.getText().toString();

		if (com.bravirio.de.utils.Helpers.isEmpty(search)) {
			for (int i = 0; i < packageContainer.getChildCount(); i++) {
				View row = packageContainer.getChildAt(i);

				row.setVisibility(View.VISIBLE);
			}
		} else {
			// filter
			String tag = null;

			for (int i = 0; i < packageContainer.getChildCount(); i++) {
				View row = packageContainer.getChildAt(i);

				try {
					boolean visible = false;

					// Rows whose tag is not a String, or whose country has no package list, throw
					// here and are hidden by the catch.
					tag = (String) row.getTag();

					ArrayList<PaymentPackagesEntry> entries = PaymentCatalog.getInstance()
							.getPackagesByCountry().get(tag);
					PaymentPackagesEntry packageEntry = entries.get(0);

					if (packageEntry.countryName.toUpperCase().startsWith(search.toUpperCase())
							|| packageEntry.countryName.toUpperCase().contains(search.toUpperCase())) {
						visible = true;
					}

					if (visible || tag.toUpperCase().startsWith(search.toUpperCase())) {
						visible = true;
						row.setVisibility(View.VISIBLE);
					} else {
						row.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					row.setVisibility(View.GONE);
				}
			}

			// Posted so the scroll runs after the visibility changes are laid out, which brings
			// the top of the filtered package list just under the purchased-packages header.
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, purchasedPackagesHead.getBottom());
				}
			});
		}
	}

	/**
	 * Picks the text shown for a failed load. The default is the general API message, network
	 * errors get their own message, and an ApiException with a non-negative code gets the message
	 * formatted with that code.
	 */
	private String getErrorMessage(Exception e) {
		String errorMessage = activity.getResources().getString(R.string.general_api_error);

		if (com.bravirio.de.utils.Helpers.isNetworkError(e) ) {
			errorMessage = activity.getResources().getString(R.string.registration_error_13);
		} else if (com.bravirio.de.utils.Helpers.isApiError(e)
				&& com.bravirio.de.utils.Helpers.isNonNegative(((ApiException) e).getCode())) {
			ApiException apiException = (ApiException) e;
			errorMessage = String.format(
					activity.getResources().getString(R.string.general_api_error_code),
					apiException.getCode());
		}

		return errorMessage;
	}

	/**
	 * Chooses between two credit displays. When registration is still needed, the preview layout
	 * shows the formatted amount for the user's country from the currency table, or an empty text
	 * if the 3-letter code has no entry. Otherwise the in-app layout shows the formatted credit,
	 * plus total remaining package minutes and package count when there are any.
	 */
	private void refreshCredit() {
		int overallRemainingTime = 0;
		int packageCount = 0;

		if (AppPreferences.needsRegistration()) {
			appPreviewLayout.setVisibility(View.VISIBLE);
			inAppLayout.setVisibility(View.GONE);

			com.bravirio.de.core.CurrencyFormatter.CountryCurrency currencySymbol = com.bravirio.de.core.CurrencyFormatter.countryCurrencies.get(
					AppPreferences.getCountry3LetterCode().toUpperCase());

			if (currencySymbol != null) {
				appPreviewText.setText(com.bravirio.de.core.CurrencyFormatter.formatCurrency(currencySymbol.rate,
						currencySymbol.currencyCode));
			} else {
				appPreviewText.setText("");
			}
		} else {
			appPreviewLayout.setVisibility(View.GONE);
			inAppLayout.setVisibility(View.VISIBLE);

			if (PaymentCatalog.getInstance().countPurchasedPackages() > 0) {
				for (PaymentPackagesPurchasedEntry entry : PaymentCatalog
						.getInstance().getPurchasedPackages()) {
					overallRemainingTime += entry.getRemainingSeconds();
					packageCount++;
				}
			}

			// Whole minutes by integer division. For example, packages with 150 s and 30 s left
			// give 180 s and 3 minutes, shown as "credit/3 mins/2". A total of 59 s gives 0, so
			// only the credit is shown and the package icon is hidden.
			int overallRemainingMinutes = overallRemainingTime / 60;
			if (overallRemainingMinutes > 0) {
				packageIcon.setVisibility(View.VISIBLE);
				// The singular label is used only when the total is exactly one minute.
				if (overallRemainingMinutes > 1) {

					creditText.setText(com.bravirio.de.core.CurrencyFormatter.formatCredit(context) + "/"
							+ overallRemainingMinutes + " "
							+ activity.getResources().getString(R.string.payment_package_mins) + "/"
							+ packageCount);
				} else {
					creditText.setText(com.bravirio.de.core.CurrencyFormatter.formatCredit(context) + "/"
							+ overallRemainingMinutes + " "
							+ activity.getResources().getString(R.string.payment_package_min) + "/"
							+ packageCount);
				}
			} else {
				packageIcon.setVisibility(View.GONE);
				creditText.setText(com.bravirio.de.core.CurrencyFormatter.formatCredit(context));
			}

			if (overallRemainingMinutes <= 0) {
				creditText.setTextSize(30f);
				switchOpen.setVisibility(View.GONE);
				switchClose.setVisibility(View.GONE);
			} else {
				creditText.setTextSize(20f);

				// The open switch is shown only while the panel is collapsed (INVISIBLE). When the
				// panel is expanded, the close switch is already set by animateSwitch.
				if (purchasedPackagesHead.getVisibility() == View.INVISIBLE) {
					switchOpen.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * The requested direction only decides the early return. The slide direction comes from the
	 * header's current visibility. A CountDownTimer with purchasedHeight ms and 1 ms ticks moves
	 * the container by about a pixel per millisecond. onFinish sets the exact end offset, because
	 * ticks can be skipped.
	 */
	private void animateSwitch(final boolean open) {
		if (!animating) {
			if ((open && purchasedPackagesHead.getVisibility() == View.VISIBLE)
					|| (!open && purchasedPackagesHead.getVisibility() == View.INVISIBLE)) {
				return;
			}

			animating = true;

			if (purchasedPackagesHead.getVisibility() == View.VISIBLE) {
				// Closing runs the offset from about 0 to -purchasedHeight. With height 414 and
				// 200 ms left, the offset is 200-414 = -214. The header is made INVISIBLE only at
				// the end.
				new CountDownTimer(purchasedHeight, 1) {
					public void onTick(long millisUntilFinished) {
						animContainer.setTranslationY(millisUntilFinished - purchasedHeight);
					}

					public void onFinish() {
						animContainer.setTranslationY(-purchasedHeight);
						purchasedPackagesHead.setVisibility(View.INVISIBLE);
						switchClose.setVisibility(View.GONE);
						switchOpen.setVisibility(View.VISIBLE);
						animating = false;
					}
				}.start();
			} else {
				// When opening, the header becomes visible before the timer so it slides into
				// view. The offset goes from -purchasedHeight up to 0 as the time left shrinks.
				purchasedPackagesHead.setVisibility(View.VISIBLE);

				new CountDownTimer(purchasedHeight, 1) {
					public void onTick(long millisUntilFinished) {
						animContainer.setTranslationY(-millisUntilFinished);
					}

					public void onFinish() {
						animContainer.setTranslationY(0);
						switchClose.setVisibility(View.VISIBLE);
						switchOpen.setVisibility(View.GONE);
						animating = false;
					}
				}.start();
			}
		}
	}

	/**
	 * Rebuilds the per-country package rows from the payment catalog, priced with the rates
	 * catalog. The options menu is invalidated first so it is redrawn for the new state.
	 */
	private void updatePackageList() {
		int counter = 0;

		activity.supportInvalidateOptionsMenu();

		waitLayout.setVisibility(View.GONE);

		// The list is built only once options report loaded with no error. An error replaces it
		// with the error text. Otherwise nothing changes apart from hiding the wait layout.
		Exception error = PaymentCatalog.getInstance().getOptionsError();

		if (PaymentCatalog.getInstance().isOptionsLoaded()
				&& error == null) {
			if (PaymentCatalog.getInstance().countCountries() > 0) {
				// Populate package list
				packageSectionContainer.setVisibility(View.VISIBLE);
				packageContainer.setVisibility(View.VISIBLE);
				packageContainer.removeAllViews();

				// The LinkedHashMap keeps insertion order, so favourite countries that have
				// packages come first and all other countries follow in catalog order. The
				// containsKey check keeps each country to one row.
				LinkedHashMap<String, ArrayList<PaymentPackagesEntry>> packageList = new LinkedHashMap<String, ArrayList<PaymentPackagesEntry>>();

				// Add favourite countries
				for (RatesEntry entry1 : RatesCatalog.getInstance().getFavouriteRates()) {
					if (PaymentCatalog.getInstance().getPackagesByCountry().containsKey(entry1.getCca3())) {
						packageList.put(entry1.getCca3(), PaymentCatalog.getInstance().getPackagesByCountry().get(entry1.getCca3()));
					}
				}

				for (String key : PaymentCatalog.getInstance().getPackagesByCountry()
						.keySet()) {
					if (!packageList.containsKey(key)) {
						packageList.put(key, PaymentCatalog.getInstance().getPackagesByCountry()
								.get(key));
					}
				}

				for (String countryCode3 : packageList.keySet()) {
					ArrayList<PaymentPackagesEntry> list = packageList
							.get(countryCode3);

					// The country name shown is taken from the last package entry of that country.
					PaymentPackagesEntry packageEntry = list.get(list.size() - 1);
					View row = activity.getLayoutInflater().inflate(
							R.layout.row_purchase_package, null);

					row.setOnClickListener(this);
					row.setTag(countryCode3);

					TextView tvPackage = (TextView) row
							.findViewById(R.id.tvPackage);
					StringBuilder packageTextBuilder = new StringBuilder();

					float centsPerMinute = 0f;

					RatesEntry ratesEntry = RatesCatalog
							.getInstance().getRatesByCca3().get(countryCode3);

					// Rates are per minute and are scaled to cents. For example, landline 0.02 and
					// mobile 0.05 give 2.0 and 5.0, so 2.0 is kept. Without a rates entry the
					// value stays 0.
					if (ratesEntry != null) {
						// Start with the cheaper of the landline and mobile rate
						centsPerMinute = ratesEntry.getLandline() * 100;

						if (centsPerMinute > (ratesEntry.getMobile() * 100)) {
							centsPerMinute = ratesEntry.getMobile() * 100;
						}
					}

					// Each package's price over its allowance, scaled to cents per minute,
					// replaces the current value when it is lower. A 0 from missing rates is
					// always replaced, so such a country shows its cheapest package rate.
					for (PaymentPackagesEntry entry1 : list) {
						float packageRate = 60 * 100 * (entry1.getPrice() / entry1
								.getAllowanceSeconds());

						// If our call rate is higher (worse) than the package rate, show lowest package rate
						if (centsPerMinute > packageRate || centsPerMinute == 0) {
							centsPerMinute = packageRate;
						}
					}

					// The rate is printed with one decimal place, using the default locale's
					// decimal separator.
					packageTextBuilder
					.append(String
							.format(context.getResources().getString(
									R.string.payment_package_for),
									packageEntry.countryName, String.format("%.1f", centsPerMinute)));
					packageTextBuilder.append(" ");
					packageTextBuilder.append(context.getResources()
							.getString(R.string.payment_package_cents_per_min));

					tvPackage.setText(packageTextBuilder.toString());

					try {
						// Flags are drawables named "r_" plus the lowercase code, so "DEU" looks
						// up r_deu. A missing name yields id 0, getDrawable then throws, and the
						// flag view is hidden.
						int flagResource = activity.getResources()
								.getIdentifier(
										"r_" + countryCode3.toLowerCase(),
										"drawable", activity.getPackageName());
						Drawable flag = activity.getResources().getDrawable(
								flagResource);
						ImageView flagImageView = (ImageView) row
								.findViewById(R.id.ivFlag);

						flagImageView.setImageDrawable(flag);
					} catch (Exception e) {
						row.findViewById(R.id.ivFlag).setVisibility(View.GONE);
					}

					counter++;

					// The last row hides its divider. The map holds every catalog country, so
					// countCountries matches the number of rows built.
					if (counter >= PaymentCatalog.getInstance()
							.countCountries()) {
						row.findViewById(R.id.vDivider).setVisibility(View.GONE);
					}

					packageContainer.addView(row);
					rowCount++;
				}
			} else {
				packageSectionContainer.setVisibility(View.GONE);
				packageContainer.setVisibility(View.GONE);
			}
		} else if (error != null) {
			errorText.setVisibility(View.VISIBLE);
			errorText.setText(getErrorMessage(error));
			packageSectionContainer.setVisibility(View.GONE);
			packageContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the credit section for one of three states. When registration is needed, product
	 * buttons and all payment icons show regardless of the catalog. When options loaded without
	 * error, either product buttons show (if any country has packages) or a list of credit product
	 * rows plus a bonus-code row is built, and payment icons follow the catalog flags. When an
	 * error is stored, only the error text remains.
	 */
	private void updatePurchaseOptions() {
		waitLayout.setVisibility(View.GONE);
		creditHeadline.setVisibility(View.VISIBLE);
		creditContainer.setVisibility(View.VISIBLE);

		Exception error = PaymentCatalog.getInstance().getOptionsError();

		if (AppPreferences.needsRegistration()) {
			errorText.setVisibility(View.GONE);
			creditTopContainer.setVisibility(View.VISIBLE);

			productButtonsContainer.setVisibility(View.VISIBLE);
			creditContainerHead.setVisibility(View.GONE);
			creditContainer.setVisibility(View.GONE);

			paymentDdIcon.setVisibility(View.VISIBLE);
			paymentCcContainer.setVisibility(View.VISIBLE);
			paymentSuIcon.setVisibility(View.VISIBLE);
			paymentPpIcon.setVisibility(View.VISIBLE);
			paymentPsIcon.setVisibility(View.VISIBLE);
			paymentOptionsContainer.setVisibility(View.VISIBLE);
		} else if (PaymentCatalog.getInstance().isOptionsLoaded() && error == null) {
			errorText.setVisibility(View.GONE);
			creditTopContainer.setVisibility(View.VISIBLE);

			if (PaymentCatalog.getInstance().countCountries() > 0) {
				productButtonsContainer.setVisibility(View.VISIBLE);
				creditContainerHead.setVisibility(View.GONE);
				creditContainer.setVisibility(View.GONE);
			} else {
				productButtonsContainer.setVisibility(View.GONE);
				creditContainerHead.setVisibility(View.VISIBLE);
				creditContainer.setVisibility(View.VISIBLE);

				// An offer counts as active only when it is enabled and its AppPreferences expiry
				// is in the future. The expiry stored under "OFFER_EXPIRE" in default preferences
				// is then checked as well, and that check can only switch the offer off.
				if (AppPreferences.isOfferEnabled() && AppPreferences.getOfferExpire() > System.currentTimeMillis()) {
					offerActive = true;
				} else {
					offerActive = false;
				}

				offerPercentage = prefs.getInt("OFFER_PERCENTAGE", 0);
				offerExpire = prefs.getLong("OFFER_EXPIRE", 0);

				if (offerActive) {
					if (offerExpire < System.currentTimeMillis()) {
						offerActive = false;
					}
				}

				creditContainer.removeAllViews();

				for (PaymentProductEntry entry2 : PaymentCatalog.getInstance()
						.getProducts()) {
					View row = activity.getLayoutInflater().inflate(
							R.layout.row_purchase, null);
					row.setOnClickListener(this);
					// The product entry is the tag, so onClick's default branch recognises these
					// rows by the failed String cast and opens the product's payment page.
					row.setTag(entry2);

					TextView tvPurchase = (TextView) row
							.findViewById(R.id.tvPurchase);

					tvPurchase
					.setText(com.bravirio.de.core.CurrencyFormatter.formatCurrencyWithAltSymbol(
							entry2.getPrice(), entry2.getCurrency()));

					if (offerActive) {
						TextView tvPurchaseOffer = (TextView) row.findViewById(R.id.tvPurchaseOffer);
						StringBuilder offerBuilder = new StringBuilder();

						// The offer label reads like "(+20%)" for a stored percentage of 20.
						offerBuilder.append("(+");
						offerBuilder.append(offerPercentage);
						offerBuilder.append("%)");
						tvPurchaseOffer.setText(offerBuilder.toString());

						row.findViewById(R.id.tvPurchaseOffer).setVisibility(View.VISIBLE);
					} else {
						row.findViewById(R.id.tvPurchaseOffer).setVisibility(View.GONE);
					}

					row.findViewById(R.id.tvBubble).getBackground().setColorFilter(
							MaterialColors.getColorByIndex(rowCount, 200), PorterDuff.Mode.SRC_IN);

					creditContainer.addView(row);
					rowCount++;
				}

				// A fixed last row tagged "TAG_BONUS_CODE" opens the bonus-code screen through
				// onClick's default branch. Being last, it hides its divider.
				View row = activity.getLayoutInflater().inflate(
						R.layout.row_purchase, null);
				row.setOnClickListener(this);
				row.setTag("TAG_BONUS_CODE");

				TextView tvPurchase = (TextView) row
						.findViewById(R.id.tvPurchase);

				tvPurchase.setText(R.string.payment_redeem);

				ImageView ivBubble = (ImageView) row
						.findViewById(R.id.tvBubble);

				ivBubble.setImageResource(2131165718);

				ivBubble.getBackground().setColorFilter(
						MaterialColors.getColorByIndex(rowCount, 200),
						PorterDuff.Mode.SRC_IN);

				row.findViewById(R.id.vDivider).setVisibility(View.GONE);

				rowCount++;

				creditContainer.addView(row);
			}

			// Each payment method icon is shown or hidden by its own flag in the catalog's method
			// flags.
			if (PaymentCatalog.getInstance().getMethodFlags().idealEnabled) {
				paymentIdIcon.setVisibility(View.VISIBLE);
			} else {
				paymentIdIcon.setVisibility(View.GONE);
			}

			if (PaymentCatalog.getInstance().getMethodFlags().directDebitEnabled) {
				paymentDdIcon.setVisibility(View.VISIBLE);
			} else {
				paymentDdIcon.setVisibility(View.GONE);
			}

			if (PaymentCatalog.getInstance().getMethodFlags().creditCardEnabled) {
				paymentCcContainer.setVisibility(View.VISIBLE);
			} else {
				paymentCcContainer.setVisibility(View.GONE);
			}

			if (PaymentCatalog.getInstance().getMethodFlags().sofortEnabled) {
				paymentSuIcon.setVisibility(View.VISIBLE);
			} else {
				paymentSuIcon.setVisibility(View.GONE);
			}

			if (PaymentCatalog.getInstance().getMethodFlags().paypalEnabled) {
				paymentPpIcon.setVisibility(View.VISIBLE);
			} else {
				paymentPpIcon.setVisibility(View.GONE);
			}

			if (PaymentCatalog.getInstance().getMethodFlags().paysafeEnabled) {
				paymentPsIcon.setVisibility(View.VISIBLE);
			} else {
				paymentPsIcon.setVisibility(View.GONE);
			}

			paymentOptionsContainer.setVisibility(View.VISIBLE);
		} else if (error != null) {
			errorText.setVisibility(View.VISIBLE);
			creditTopContainer.setVisibility(View.GONE);
			errorText.setText(getErrorMessage(error));
			productButtonsContainer.setVisibility(View.GONE);
			creditContainer.setVisibility(View.GONE);
			paymentOptionsContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Rebuilds one detail row per purchased package and sets up the collapsible panel. rowCount is
	 * reset here, which is why callers run this before the other list builders.
	 */
	@SuppressWarnings("deprecation")
	private void updatePurchasedPackages() {
		rowCount = 0;

		waitLayout.setVisibility(View.GONE);

		Exception error = PaymentCatalog.getInstance().getOptionsError();

		if (PaymentCatalog.getInstance().isOptionsLoaded() && error == null) {
			if (PaymentCatalog.getInstance().countPurchasedPackages() > 0) {
				int counter = 0;

				purchasedPackagesContainer.removeAllViews();

				for (PaymentPackagesPurchasedEntry entry1 : PaymentCatalog
						.getInstance().getPurchasedPackages()) {
					View row = activity.getLayoutInflater().inflate(
							R.layout.row_purchased_package_details, null);

					final TextView tvPackageName = (TextView) (row
							.findViewById(R.id.tvPackageName));
					tvPackageName.setText(entry1.displayName);

					final TextView tvPackageDate = (TextView) row
							.findViewById(R.id.tvPackageDate);
					StringBuilder stringBuilder = new StringBuilder();

					stringBuilder.append(AppUtils.formatDateFromIso(entry1.getStartDate()));
					stringBuilder.append(" - ");
					stringBuilder.append(AppUtils
							.formatDateFromIso(entry1.getEndDate()));

					tvPackageDate.setText(stringBuilder.toString());

					TextView tvPackageTimeRemained = (TextView) row
							.findViewById(R.id.tvPackageTimeRemained);

					// Remaining and total allowance in whole minutes. For example, 1830 s of 6000
					// s reads "30/100".
					StringBuilder sb = new StringBuilder();
					sb.append(activity.getResources().getString(
							R.string.payment_min_left));
					sb.append(" ");
					sb.append(entry1.getRemainingSeconds() / 60);
					sb.append("/");
					sb.append(entry1.getAllowanceSeconds() / 60);

					tvPackageTimeRemained.setText(sb.toString());

					try {
						int flagResource = activity
								.getResources()
								.getIdentifier(
										"r_"
												+ entry1.country3Letters
												.toLowerCase(), "drawable",
												activity.getPackageName());
						Drawable flag = activity.getResources().getDrawable(
								flagResource);
						ImageView flagImageView = (ImageView) row
								.findViewById(R.id.ivFlag);

						flagImageView.setImageDrawable(flag);
					} catch (Exception e) {
						e.printStackTrace();
						row.findViewById(R.id.ivFlag).setVisibility(View.GONE);
					}

					counter++;
					if (counter >= PaymentCatalog.getInstance()
							.countPurchasedPackages()) {
						row.findViewById(R.id.vDivider).setVisibility(View.GONE);
					}

					purchasedPackagesContainer.addView(row);
					rowCount++;
				}

				// On the first build, purchasedHeight is still 0, so the panel starts collapsed:
				// shifted up by its full height with the header INVISIBLE. Later builds recompute
				// the height for the new package count and keep the current open or closed state.
				if (purchasedHeight == 0) {
					purchasedHeight = (int) (com.bravirio.de.utils.Helpers.dpToPx(80.0F, context) * PaymentCatalog.getInstance().countPurchasedPackages()
							+ com.bravirio.de.utils.Helpers.dpToPx(47.0F, context));

					animContainer.setTranslationY(-purchasedHeight);
					purchasedPackagesHead.setVisibility(View.INVISIBLE);
				} else {
					purchasedHeight = (int) (com.bravirio.de.utils.Helpers.dpToPx(80.0F, context) * PaymentCatalog.getInstance().countPurchasedPackages()
							+ com.bravirio.de.utils.Helpers.dpToPx(47.0F, context));

					if (purchasedPackagesHead.getVisibility() == View.VISIBLE) {
						animContainer.setTranslationY(0);
					} else {
						animContainer.setTranslationY(-purchasedHeight);
					}
				}
			} else {
				// GONE rather than INVISIBLE marks "no packages", so refreshCredit and
				// animateSwitch never treat the panel as collapsed and reopenable.
				purchasedPackagesHead.setVisibility(View.GONE);
			}
		} else if (error != null) {
			errorText.setVisibility(View.VISIBLE);
			errorText.setText(getErrorMessage(error));
			purchasedPackagesHead.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Each cast sits in its own try, so only a successful cast for the actual host fills its
		// field. The other field stays null and later picks the in-app or standalone screen
		// variants.
		try {
			mainActivity = (Main) getActivity();
		} catch (Exception e) {
		}
		try {
			purchaseActivity = (PurchaseSelection) getActivity();
		} catch (Exception e) {
		}

		if (mainActivity != null) {
			LinearLayout activityTitleLayout = (LinearLayout) mainActivity.findViewById(R.id.llActivityTitle);
			searchEditText = (MaterialEditText) mainActivity.findViewById(R.id.etSearch);
			// Typing in the host's search field now runs afterTextChanged, which filters the
			// package rows.
			searchEditText.addTextWatcher(this);

			RelativeLayout searchLayout = (RelativeLayout) mainActivity.findViewById(R.id.rlSearch);
			ImageView ivCloseButton = (ImageView) mainActivity
					.findViewById(R.id.ivCloseSearch);

			TextView tv = (TextView) mainActivity
					.findViewById(R.id.tvActivityTitle);

			Typeface tfRoboto = Typeface.createFromAsset(
					mainActivity.getAssets(), "Roboto_Light.ttf");

			tv.setTypeface(tfRoboto, Typeface.BOLD);
		} else if (purchaseActivity != null) {
			LinearLayout activityTitleLayout = (LinearLayout) purchaseActivity.findViewById(R.id.llActivityTitle);
			searchEditText = (MaterialEditText) purchaseActivity.findViewById(R.id.etSearch);
			searchEditText.addTextWatcher(this);

			RelativeLayout searchLayout = (RelativeLayout) purchaseActivity.findViewById(R.id.rlSearch);
			ImageView ivCloseButton = (ImageView) purchaseActivity
					.findViewById(R.id.ivClose);
			// Only the PurchaseSelection host wires its close button here. Its click clears the
			// query and restores the title.
			ivCloseButton.setOnClickListener(this);

			TextView tv = (TextView) purchaseActivity
					.findViewById(R.id.tvActivityTitle);

			Typeface tfRoboto = Typeface.createFromAsset(
					purchaseActivity.getAssets(), "Roboto_Light.ttf");

			tv.setTypeface(tfRoboto, Typeface.BOLD);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Payment web views are started with request code 2. When the mapped screen type has
        // ordinal 2, account data is reloaded in the background and sending is set so credit taps
        // wait for it.
        com.bravirio.de.core.ScreenType screenType = com.bravirio.de.core.ScreenType.fromIndex(requestCode);
        FinishAction finishAction = FinishAction.fromIndex(resultCode);

		String sRequestCode = "RequestCode: " + screenType;
		String sFinishAction = "ActivityResult: " + finishAction;

        if (screenType.ordinal() == 2) {
			sending = true;

			AsyncTask<Void, Void, Boolean> getAccountDataTask = new AccountDataTask(
					null, new GetAccountDataRequest(context), context, false, false, false);
			getAccountDataTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[] {});
		}

		// All three sections are redrawn after any returning screen, purchased packages first
		// because that call resets rowCount.
		updatePurchasedPackages();
		updatePurchaseOptions();
		updatePackageList();
	}

	@Override
	public void onClick(View v) {
		// Every click first checks connectivity. When offline, the network settings dialog is
		// shown and the click does nothing else.
		if (!AppUtils.isNetworkConnected(context)) {
			NetworkSettingsDialog networkDialog = new NetworkSettingsDialog(
					activity, R.string.network_message,
					R.string.network_btn_ok_settings);

			networkDialog.build();
			networkDialog.show();

			return;
		}

		switch (v.getId()) {
		case R.id.ivSwitchOpen:
			animateSwitch(true);
			break;
		case R.id.ivSwitchClose:
			animateSwitch(false);
			break;
		// Unregistered users get the registration dialog. Otherwise the search is cleared and the
		// general add-credit page opens in the host-specific web view with login POST parameters,
		// under request code 2 so onActivityResult reloads the account.
		case R.id.btProduct:
		case R.id.llPaymentOptions:
			if (AppPreferences.needsRegistration()) {
				// Open registration
				RegistrationDialog registrationDialog = new RegistrationDialog(activity);

				registrationDialog.build();
				registrationDialog.show();
			} else {
				searchEditText.setText("");
				clearSearchState();
				String paymentUrl = CreditUrls.getAddCreditUrl();

				try {
					Intent intent = null;

					if (mainActivity != null) {
						intent = new Intent(context, WebViewActivity.class);
					} else if (purchaseActivity != null) {
						intent = new Intent(context,
								WebViewAccountLocked.class);
					}

					intent.putExtra(IntentExtra.WEBVIEW_URL.toString(),
							paymentUrl);
					intent.putExtra(IntentExtra.WEBVIEW_POST.toString(),
							CreditUrls.buildLoginParams(context));
					intent.putExtra(IntentExtra.WEBVIEW_TITLE.toString(),
							R.string.ab_purchase);

					startActivityForResult(intent, 2);
				} catch (Exception e) {
				}
			}
			break;
		case R.id.btRedeemBonusCode:
			if (AppPreferences.needsRegistration()) {
				// Open registration
				RegistrationDialog registrationDialog = new RegistrationDialog(activity);

				registrationDialog.build();
				registrationDialog.show();
			} else {
				searchEditText.setText("");
				clearSearchState();
				if (mainActivity != null) {
					activity.startActivity(new Intent(context, RedeemBonusCodeInApp.class));
				} else {
					activity.startActivity(new Intent(context, RedeemBonusCode.class));
				}
			}
			break;
		// With purchased packages, tapping the credit text toggles the panel, opening it when it
		// is currently collapsed.
		case R.id.tvCredit:
			if (PaymentCatalog.getInstance().countPurchasedPackages() > 0) {
				animateSwitch(purchasedPackagesHead.getVisibility() == View.INVISIBLE);
				break;
			}
			// Without purchased packages the credit text reloads the credit like the icon
		case R.id.ivCredit:
			// Starts a background credit read only when none is in flight and the user is
			// registered. The icon spins until the LoadCreditEvent handler redraws the credit.
			if (!sending && !AppPreferences.needsRegistration()) {
				sending = true;

				creditIcon.startAnimation(rotateAnimation);

				AsyncTask<Void, Void, Boolean> getCreditTask = new CreditReadTask(
						null,
						new GetAccountCreditBuilder(context),
						activity.getApplicationContext(),
						false);
				getCreditTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						new Void[] {});
			}
			break;
		case R.id.btAppPreview:
			activity.startActivity(new Intent(context, RegistrationNew.class));
			break;
		case R.id.ivClose:
			searchEditText.setText("");
			clearSearchState();
			break;
		// List rows land here. A String tag is either the bonus-code marker or a country code
		// passed to the package screen. A product entry tag fails the String cast, and the catch
		// opens that product's payment page instead.
		default:
			searchEditText.setText("");
			clearSearchState();
			try {
				String country3Letters = (String) v.getTag();

				if (com.bravirio.de.utils.Helpers.equal(country3Letters,
						"TAG_BONUS_CODE")) {
					if (mainActivity != null) {
						activity.startActivity(new Intent(context, RedeemBonusCodeInApp.class));
					} else {
						activity.startActivity(new Intent(context, RedeemBonusCode.class));
					}
				} else {
					Intent intent = null;

					if (mainActivity != null) {
						intent = new Intent(context,
								PurchasePackagesInApp.class);
					} else {
						intent = new Intent(context, PurchasePackages.class);
					}

					intent.putExtra(
							IntentExtra.PURCHASE_PACKAGES_COUNTRY_CODE.toString(),
							country3Letters);

					activity.startActivity(intent);
				}
			} catch (Exception e) {
				try {
					PaymentProductEntry entry = (PaymentProductEntry) v
							.getTag();
					String paymentUrl = CreditUrls
							.getAddCreditUrlForProduct(entry.getId());
					Intent intent = null;

					if (mainActivity != null) {
						intent = new Intent(context,
								WebViewActivity.class);
						String currency = entry.getCurrency();
						float prix = entry.getPrice();
					} else if (purchaseActivity != null) {
						intent = new Intent(context,
								WebViewAccountLocked.class);
					}

					// Falls back to the general add-credit page when the product has no URL of its
					// own.
					if (!com.bravirio.de.utils.Helpers.isEmpty(paymentUrl)) {
						intent.putExtra(
								IntentExtra.WEBVIEW_URL.toString(),
								paymentUrl);
					} else {
						intent.putExtra(
								IntentExtra.WEBVIEW_URL.toString(),
								CreditUrls.getAddCreditUrl());
					}
					intent.putExtra(
							IntentExtra.WEBVIEW_POST.toString(),
							CreditUrls.buildLoginParams(context));
					intent.putExtra(
							IntentExtra.WEBVIEW_TITLE.toString(),
							R.string.ab_purchase);

					startActivityForResult(intent, 2);

					// After the web view is launched, the product selection is tracked and an
					// "add_to_cart" event is logged with the product's currency and price.
					AnalyticsTracker.getInstance(context).trackSelectCredit(
							entry.getId());

					Bundle bundleEcommerce = new Bundle();
					bundleEcommerce.putString("currency", entry.getCurrency());
					bundleEcommerce.putFloat("value", entry.getPrice());
					com.bravirio.de.utils.Helpers.logEvent("add_to_cart",
							bundleEcommerce);
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host activity and application context are captured here, so every later method
		// relies on onCreate having run.
		activity = (AppCompatActivity) getActivity();
		context = activity.getApplicationContext();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // EventBus registration delivers the credit, result and finish events handled below. It is
        // paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rotateAnimation = AnimationUtils.loadAnimation(context,
				R.anim.button_rotate);
		// One repeat makes the spin play twice per credit refresh.
		rotateAnimation.setRepeatCount(1);

        View rootView = inflater.inflate(
                R.layout.activity_purchase_selection, container, false);

		creditIcon = (ImageView) rootView.findViewById(R.id.ivCredit);
		creditIcon.getBackground().setColorFilter(
				MaterialColors.getColorByIndex(12, 200),
				PorterDuff.Mode.SRC_IN);
		creditText = (TextView) rootView.findViewById(R.id.tvCredit);
        creditContainer = (LinearLayout) rootView.findViewById(R.id.llCreditContainer);
        creditContainerHead = (LinearLayout) rootView.findViewById(R.id.llCreditContainerHead);
        creditTopContainer = (LinearLayout) rootView.findViewById(R.id.llCreditTopContainer);
        packageContainer = (LinearLayout) rootView.findViewById(R.id.llPackageContainer);
		errorText = (TextView) rootView.findViewById(R.id.tvPurchaseError);
		waitLayout = (RelativeLayout) rootView.findViewById(R.id.rlWait);
        packageSectionContainer = (LinearLayout) rootView.findViewById(R.id.llPackageSectionContainer);
        creditHeadline = (TextView) rootView.findViewById(R.id.tvCreditHeadline);
		switchOpen = (ImageView) rootView.findViewById(R.id.ivSwitchOpen);
		switchClose = (ImageView) rootView.findViewById(R.id.ivSwitchClose);
        purchasedPackagesContainer = (LinearLayout) rootView.findViewById(R.id.llPurchasedPackagesContainer);
        purchasedPackagesHead = (LinearLayout) rootView.findViewById(R.id.llPurchasedPackagesHeadContainer);
		animContainer = (RelativeLayout) rootView.findViewById(R.id.rlAnimContainer);
        scrollView = (ScrollView) rootView.findViewById(R.id.svContainer);
        productButtonsContainer = (LinearLayout) rootView.findViewById(R.id.llProductButtonsContainer);
        productButton = (Button) rootView.findViewById(R.id.btProduct);
        redeemButton = (Button) rootView.findViewById(R.id.btRedeemBonusCode);
        packageIcon = (ImageView) rootView.findViewById(R.id.ivPackage);
        inAppLayout = (RelativeLayout) rootView.findViewById(R.id.rlCreditContainerInApp);
        appPreviewLayout = (RelativeLayout) rootView.findViewById(R.id.rlCreditContainerAppPreview);
        appPreviewText = (TextView) rootView.findViewById(R.id.tvCreditAppPreview);
        appPreviewButton = (Button) rootView.findViewById(R.id.btAppPreview);
        paymentIdIcon = (ImageView) rootView.findViewById(R.id.ivPaymentOptionsID);
        paymentDdIcon = (ImageView) rootView.findViewById(R.id.ivPaymentOptionsDD);
        paymentCcContainer = (LinearLayout) rootView.findViewById(R.id.llPaymentOptionsCC);
        paymentSuIcon = (ImageView) rootView.findViewById(R.id.ivPaymentOptionsSU);
        paymentPpIcon = (ImageView) rootView.findViewById(R.id.ivPaymentOptionsPP);
        paymentPsIcon = (ImageView) rootView.findViewById(R.id.ivPaymentOptionsPS);
        paymentOptionsContainer = (LinearLayout) rootView.findViewById(R.id.llPaymentOptions);

		// Binds the static buttons and views. Inflated rows get their listener when they are
		// built.
		AppUtils.setClickListeners(this, switchClose, switchOpen, productButton,
				redeemButton, creditIcon, creditText, appPreviewButton, paymentOptionsContainer);

		// State list animators and elevation need API 21 (Lollipop) or later, so older devices
		// keep the flat buttons.
		if (UpdateDialogs.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
			productButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(
					context, R.anim.fab_anim));
			productButton.setElevation(activity.getResources().getInteger(R.integer.elevationFab));
			redeemButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(
					context, R.anim.fab_anim));
			redeemButton.setElevation(activity.getResources().getInteger(R.integer.elevationFab));
			appPreviewButton.setStateListAnimator(AnimatorInflater.loadStateListAnimator(
					context, R.anim.fab_anim));
			appPreviewButton.setElevation(activity.getResources().getInteger(R.integer.elevationFab));
		}

		return rootView;
	}

	@Override
    public void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

	/**
	 * A finished credit load clears the in-flight flag and redraws the credit summary and the
	 * purchased-package panel, whose minutes depend on it.
	 */
	@Subscribe
	public void onEvent(LoadCreditEvent event) {
		String sEvent = "LoadCreditEvent: " + LoadCreditEvent.Status.FINISH;

		sending = false;

		refreshCredit();
		updatePurchasedPackages();
	}

	/**
	 * Decides the screen from catalog state on each resume. Unregistered users get the options
	 * only. A finished options load that failed with a network error, or options and purchases
	 * that are neither loaded nor loading, trigger a logout. Otherwise loaded data is drawn, and
	 * the rates load is started if it has not begun.
	 */
	@Override
	public void onResume() {
		super.onResume();

        if (context != null) {
            refreshCredit();
        }

		if (AppPreferences.needsRegistration()) {
			// User needs to register, so the options are shown
			updatePurchaseOptions();
		} else if (!PaymentCatalog.getInstance().isOptionsLoading()
				&& PaymentCatalog.getInstance().getOptionsError() != null
				&& com.bravirio.de.utils.Helpers.isNetworkError(PaymentCatalog
						.getInstance().getOptionsError())) {
			LogoutManager.getInstance().startLogout(context);
        } else if ((PaymentCatalog.getInstance().isOptionsLoading() || PaymentCatalog
                .getInstance().isOptionsLoaded())
                && (PaymentCatalog.getInstance().isPurchasesLoaded() || PaymentCatalog
                .getInstance().isPurchasesLoading())) {
			if (PaymentCatalog.getInstance().isOptionsLoaded()) {
				updatePurchasedPackages();
				updatePurchaseOptions();
			}

			// executeIfOnline starts the rates task only when connected. While rates are still
			// loading, the package list is drawn at once from the data already available.
			if (!RatesCatalog.getInstance().isRatesLoaded()
					&& !RatesCatalog.getInstance().isRatesLoading()) {
				com.bravirio.de.utils.Helpers.executeIfOnline(context,
						new RatesListTask(null, new GetRatesRequest(context), context), new Void[]{});
			} else if (RatesCatalog.getInstance().isRatesLoading()) {
				updatePackageList();
			}
		} else {
			LogoutManager.getInstance().startLogout(context);
        }
    }

	/**
	 * A payment result redraws the purchased panel and the credit options. The package list is
	 * redrawn here only while rates are still loading. Otherwise the FinishMarker handler rebuilds
	 * it.
	 */
	@Subscribe
	public void onEvent(ResultEvent event) {
        StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append("GetPaymentProductsEvent: ");
		stringBuilder.append(event.outcome);

		updatePurchasedPackages();
		updatePurchaseOptions();

		if (RatesCatalog.getInstance().isRatesLoading()) {
			updatePackageList();
		}
	}

	@Subscribe
	public void onEvent(FinishMarker event) {
        String sEvent = "LoadRatesEvent: " + FinishMarker.FinishMarkerKind.FINISH;

		// This rebuilds the package list only once the payment catalog reports options loaded.
		if (PaymentCatalog.getInstance().isOptionsLoaded()) {
			// updatePackageList itself shows the error text when the catalog holds an options
			// error.
			updatePackageList();
		}
	}
}
