/*
 * Holds the app-wide payment catalog in static fields behind a lazily created singleton: products
 * sorted by display position, packages grouped by upper-case three-letter country code, purchased
 * packages, and one flag per payment method type. loadOptions rebuilds the products, package
 * groups and method flags from a GetPaymentOptions response, and loadPurchasedPackages rebuilds
 * the purchased list. Both derive country and display text by parsing package ids in
 * fillPackageDetails. Loading, loaded and error values are only stored and read back here, so
 * callers set them around their own requests. The getters return the live collections, which the
 * next load clears and refills in place.
 */
package com.bravirio.billing;

import android.content.Context;

import com.bravirio.de.core.CurrencyFormatter;
import com.bravirio.de.json.entities.GetPaymentOptions;
import com.bravirio.de.json.entities.PaymentMethodEntry;
import com.bravirio.de.json.entities.PaymentPackagesEntry;
import com.bravirio.de.json.entities.PaymentPackagesPurchasedEntry;
import com.bravirio.de.json.entities.PaymentProductEntry;
import com.bravirio.de.sip.R;

import com.bravirio.de.utils.Helpers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

public final class PaymentCatalog {

	/**
	 * Orders products by ascending display position; a null on either side compares as equal.
	 */
	private final Comparator<PaymentProductEntry> productComparator = new Comparator() {
		@Override
		public int compare(Object obj1, Object obj2) {
			if (obj1 == null || obj2 == null) {
				return 0;
			}
			PaymentProductEntry p1 = (PaymentProductEntry) obj1;
			PaymentProductEntry p2 = (PaymentProductEntry) obj2;
			return p1.getDisplayPosition() - p2.getDisplayPosition();
		}
	};
	/**
	 * Orders packages by country name ignoring case, then by display position within the same
	 * country, so packages of one country end up next to each other.
	 */
	private final Comparator<PaymentPackagesEntry> packageComparator = new Comparator() {
		@Override
		public int compare(Object obj1, Object obj2) {
			if (obj1 == null || obj2 == null) {
				return 0;
			}
			PaymentPackagesEntry p1 = (PaymentPackagesEntry) obj1;
			PaymentPackagesEntry p2 = (PaymentPackagesEntry) obj2;
			if (p1.countryName.compareToIgnoreCase(p2.countryName) == 0) {
				return p1.getDisplayPosition() - p2.getDisplayPosition();
			} else {
				return p1.countryName.compareToIgnoreCase(p2.countryName);
			}
		}
	};

	/**
	 * Also assigned by the constructor, so it holds the most recently created catalog.
	 */
	private static PaymentCatalog instance = null;

	/**
	 * Holds only products that passed the id, price and currency checks in loadOptions.
	 */
	private static ArrayList<PaymentProductEntry> products = new ArrayList<PaymentProductEntry>(); // SORTED
	/**
	 * Keys are upper-case three-letter country codes, inserted in the order of the sorted package
	 * list, so iteration follows country name and each list follows display position.
	 */
	private static LinkedHashMap<String, ArrayList<PaymentPackagesEntry>> packagesByCountry = new LinkedHashMap<String, ArrayList<PaymentPackagesEntry>>(); // SORTED
	/**
	 * Filled by loadPurchasedPackages in the order the packages arrive, keeping only entries whose
	 * id parsed into a display name and country.
	 */
	private static ArrayList<PaymentPackagesPurchasedEntry> purchasedPackages = new ArrayList<PaymentPackagesPurchasedEntry>(); // SORTED

	/**
	 * The options state is written only through the setters below; loadOptions itself never
	 * changes these three fields.
	 */
	private static Exception optionsError = null;
	private static boolean optionsLoaded = false;
	private static boolean optionsLoading = false;

	private static Exception purchasesError = null;
	private static boolean purchasesLoading = false;
	private static boolean purchasesLoaded = false;

	/**
	 * Created by the constructor and then changed in place by loadOptions, so a reference obtained
	 * from getMethodFlags also sees later reloads.
	 */
	private static PaymentMethodFlags methodFlags;

	/**
	 * All catalog data lives in static fields, so every instance reads and writes the same
	 * collections.
	 */
	public static PaymentCatalog getInstance() {
		if (instance == null) {
			instance = new PaymentCatalog();
		}
		return instance;
	}

	private PaymentCatalog() {
		methodFlags = new PaymentMethodFlags();
		// Creates the CountryCodes singleton up front, before any package id is parsed.
		CountryCodes.getInstance();
		instance = this;
	}

	/**
	 * Non-static inner class, so an instance needs an enclosing PaymentCatalog; every flag starts
	 * false.
	 */
	public class PaymentMethodFlags {
		public boolean idealEnabled = false;
		public boolean directDebitEnabled = false;
		public boolean creditCardEnabled = false;
		public boolean sofortEnabled = false;
		public boolean paypalEnabled = false;
		public boolean paysafeEnabled = false;
	}

	/**
	 * Parses a package id of the form prefix.country.&lt;n&gt;mins.&lt;n&gt;d (or &lt;n&gt;m) and fills the
	 * display fields of whichever entry is given.
	 */
	private void fillPackageDetails(Context context, String id, float price, String currency, PaymentPackagesEntry paymentPackagesEntry, PaymentPackagesPurchasedEntry paymentPackagesPurchasedEntry) {
		// Any failure, such as a null id, fewer than four dot-separated parts or a duration suffix
		// other than d or m, is caught and printed, and no field of either entry is written.
		// Example: "x.deu.100mins.30d" gives the country "deu", the minutes "100" and the duration
		// "30".
		try {
			String country = "";
			String countryName = "";

			String duration = "";
			String plural = "";
			String mins = "";

			String[] parts = id.split("\\.");

			country = parts[1];
			countryName = CountryCodes.getInstance().getDisplayName(country);

			// Removing every digit leaves the unit, so "30d" becomes "d" and "12m" becomes "m".
			String type = parts[3].replaceAll("[\\d]", "");
			if (type.equalsIgnoreCase("d")) {
				duration = parts[3].replace("d", "");
				// Both "0" and "1" take the singular resource string; every other count takes the
				// plural one.
				if (duration.equalsIgnoreCase("1") || duration.equalsIgnoreCase("0")) {
					plural = duration + " " + context.getResources().getString(R.string.payment_package_day);
				} else {
					plural = duration + " " + context.getResources().getString(R.string.payment_package_days);
				}
			} else if (type.equalsIgnoreCase("m")) {
				duration = parts[3].replace("m", "");
				if (duration.equalsIgnoreCase("1") || duration.equalsIgnoreCase("0")) {
					plural = duration + " " + context.getResources().getString(R.string.payment_package_min);
				} else {
					plural = duration + " " + context.getResources().getString(R.string.payment_package_mins);
				}
			} else {
				throw new Exception();
			}

			// The third part carries the minutes, so "100mins" becomes "100" plus the plural
			// minutes string.
			mins = parts[2].replace("mins", "");
			if (mins.equalsIgnoreCase("1") || mins.equalsIgnoreCase("0")) {
				mins = mins + " " + context.getResources().getString(R.string.payment_package_min);
			} else {
				mins = mins + " " + context.getResources().getString(R.string.payment_package_mins);
			}

			// "ant" takes its name from a fixed resource string instead of the CountryCodes
			// lookup.
			if ("ant".equalsIgnoreCase(country)) {
				countryName = context.getResources().getString(R.string.payment_package_antilles);
			}

			// set package
			if (null != paymentPackagesEntry) {
				// Only one target is filled, and a package entry takes precedence when both are
				// passed. Package entries get no display name.
				paymentPackagesEntry.countryName = countryName;
				paymentPackagesEntry.country3Letters = country.toUpperCase();
				paymentPackagesEntry.priceAndCurrency = CurrencyFormatter.formatCurrencyWithAltSymbol(price, currency);
			} else if (null != paymentPackagesPurchasedEntry) {
				// For "x.deu.100mins.30d" this produces the country name, a space, then "100" and
				// the plural minutes string.
				paymentPackagesPurchasedEntry.displayName = countryName + " " + mins;
				paymentPackagesPurchasedEntry.countryName = countryName;
				paymentPackagesPurchasedEntry.country3Letters = country.toUpperCase();
				// loadPurchasedPackages passes a price of 0 and a null currency for this call.
				paymentPackagesPurchasedEntry.priceAndCurrency = CurrencyFormatter.formatCurrencyWithAltSymbol(price, currency);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public PaymentMethodFlags getMethodFlags() {
		return methodFlags;
	}

	/**
	 * Returns the live map, which the next loadOptions call clears and refills.
	 */
	public LinkedHashMap<String, ArrayList<PaymentPackagesEntry>> getPackagesByCountry() {
		return packagesByCountry;
	}

	public int countCountries() {
		return packagesByCountry.size();
	}

	public ArrayList<PaymentProductEntry> getProducts() {
		return products;
	}

	public ArrayList<PaymentPackagesPurchasedEntry> getPurchasedPackages() {
		return purchasedPackages;
	}

	public int countPurchasedPackages() {
		return purchasedPackages.size();
	}

	public Exception getOptionsError() {
		return optionsError;
	}

	public boolean isOptionsLoaded() {
		return optionsLoaded;
	}

	public boolean isOptionsLoading() {
		return optionsLoading;
	}

	public boolean isPurchasesLoading() {
		return purchasesLoading;
	}

	public boolean isPurchasesLoaded() {
		return purchasesLoaded;
	}

	public void setOptionsLoaded(boolean loaded) {
		optionsLoaded = loaded;
	}

	public void setOptionsLoading(boolean loading) {
		optionsLoading = loading;
	}

	/**
	 * Despite its name, writes the in-flight flag of the payment options (isOptionsLoading), not
	 * their loaded flag.
	 */
	public void setCatalogLoaded(boolean loaded) {
		optionsLoading = loaded;
	}

	public void setPurchasesLoading(boolean loading) {
		purchasesLoading = loading;
	}

	public void setPurchasesLoaded(boolean loaded) {
		purchasesLoaded = loaded;
	}

	/**
	 * Each of the three parts is cleared first, so a null or empty response leaves no products, no
	 * packages and every method flag false.
	 */
	public void loadOptions(Context context, GetPaymentOptions paymentOptions) {
		products.clear();
		if (null != paymentOptions && Helpers.isNotEmptyList(paymentOptions.getProducts())) {
			for (PaymentProductEntry productEntry : paymentOptions.getProducts()) {
				// A product is kept only if it has an id, a price and a currency.
				if (productEntry != null && Helpers.isNotEmpty(productEntry.getId()) && Helpers.isPresent(productEntry.getPrice()) && Helpers.isNotEmpty(productEntry.getCurrency())) {
					products.add(productEntry);
				}
			}
			Collections.sort(products, productComparator);
		}

		packagesByCountry.clear();
		if (null != paymentOptions && Helpers.isNotEmptyList(paymentOptions.getPackages())) {
			ArrayList<PaymentPackagesEntry> list = paymentOptions.getPackages();
			for (PaymentPackagesEntry field : list) {
				if (field != null) {
					// Details must be filled before sorting, because packageComparator reads
					// countryName, which is set here.
					fillPackageDetails(context, field.getId(), field.getPrice(), field.getCurrency(), field, null);
				}
			}
			// Sorts the response's own list in place.
			Collections.sort(list, packageComparator);
			for (PaymentPackagesEntry field : list) {
				// Entries that still lack a country code, such as those whose id did not parse,
				// are skipped along with entries missing an id, price or currency.
				if (field != null && Helpers.isNotEmpty(field.getId()) && Helpers.isPresent(field.getPrice()) && Helpers.isNotEmpty(field.getCurrency()) && Helpers.isNotEmpty(field.country3Letters)) {
					// Because the list is already sorted, the first package of each country
					// creates its group, so groups appear in country-name order.
					if (!packagesByCountry.containsKey(field.country3Letters.toUpperCase())) {
						packagesByCountry.put(field.country3Letters.toUpperCase(), new ArrayList<PaymentPackagesEntry>());
					}
					packagesByCountry.get(field.country3Letters.toUpperCase()).add(field);
				}
			}
		}

		// Resets every flag before the methods are scanned, so a flag stays true only if its type
		// appears in the current response.
		methodFlags.idealEnabled = methodFlags.directDebitEnabled = methodFlags.creditCardEnabled = methodFlags.sofortEnabled = methodFlags.paypalEnabled = methodFlags.paysafeEnabled = false;
		if (null != paymentOptions && Helpers.isNotEmptyList(paymentOptions.getMethods())) {
			for (PaymentMethodEntry pme : paymentOptions.getMethods()) {
				// Types that match none of the six known names set no flag.
				if (Helpers.equal(pme.getType(), "ideal")) {
					methodFlags.idealEnabled = true;
				} else if (Helpers.equal(pme.getType(), "direct_debit")) {
					methodFlags.directDebitEnabled = true;
				} else if (Helpers.equal(pme.getType(), "credit_card")) {
					methodFlags.creditCardEnabled = true;
				} else if (Helpers.equal(pme.getType(), "sofortueberweisung")) {
					methodFlags.sofortEnabled = true;
				} else if (Helpers.equal(pme.getType(), "paypal")) {
					methodFlags.paypalEnabled = true;
				} else if (Helpers.equal(pme.getType(), "paysafe")) {
					methodFlags.paysafeEnabled = true;
				}
			}
		}
	}

	public void setOptionsError(Exception error) {
		optionsError = error;
	}

	public void setPurchasesError(Exception error) {
		purchasesError = error;
	}

	/**
	 * Rebuilds the purchased list from scratch, so a null or empty argument leaves it empty.
	 */
	public void loadPurchasedPackages(Context context, ArrayList<PaymentPackagesPurchasedEntry> packages) {
		purchasedPackages.clear();
		if (null != packages && Helpers.isNotEmptyList(packages)) {
			for (PaymentPackagesPurchasedEntry purchase : packages) {
				if (purchase != null && Helpers.isNotEmpty(purchase.getId())) {
					// Passes the purchase as the second target, so fillPackageDetails writes its
					// display name, country name and code.
					fillPackageDetails(context, purchase.getId(), 0, null, null, purchase);
					// Entries whose id failed to parse lack these fields and are dropped.
					if (Helpers.isNotEmpty(purchase.displayName) && Helpers.isNotEmpty(purchase.country3Letters) && Helpers.isNotEmpty(purchase.countryName)) {
						purchasedPackages.add(purchase);
					}
				}
			}
		}
	}
}
