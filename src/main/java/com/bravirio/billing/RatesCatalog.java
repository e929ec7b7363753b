/*
 * Holds call rates in static fields behind a lazy singleton: all rates sorted by country name, an
 * index by three-letter code, and the favourites. loadRates fills each rate's display name and
 * two-letter code through CountryCodes, then sorts, rebuilds the index and resolves the favourites
 * through it. searchRates filters the sorted list by name or code without changing it.
 */
package com.bravirio.billing;

import android.content.Context;

import com.bravirio.de.json.entities.RatesEntry;
import com.bravirio.de.sip.R;

import com.bravirio.de.utils.Helpers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;

public final class RatesCatalog {
		
	/**
	 * Compares country names ignoring case, and treats the pair as equal when either name is
	 * empty.
	 */
	private final Comparator<RatesEntry> rateComparator = new Comparator() {
		@Override
		public int compare(Object obj1, Object obj2) {
			if (obj1 == null || obj2 == null) {
				return 0;
			}
			RatesEntry p1 = (RatesEntry) obj1;
			RatesEntry p2 = (RatesEntry) obj2;
			if(Helpers.isNotEmpty(p1.countryName) && Helpers.isNotEmpty(p2.countryName)) {
				return p1.countryName.compareToIgnoreCase(p2.countryName);
			}
			return 0;
		}
	};

	private static RatesCatalog instance = null;
	
	private static ArrayList<RatesEntry> allRates = new ArrayList<RatesEntry>();
	private static ArrayList<RatesEntry> favouriteRates = new ArrayList<RatesEntry>();

	/**
	 * Rebuilt in sorted order by loadRates; if two rates share a code, the later one replaces the
	 * earlier.
	 */
	private static LinkedHashMap<String, RatesEntry> ratesByCca3 = new LinkedHashMap<String, RatesEntry>();
	
	private static boolean ratesLoaded = false;
	private static boolean ratesLoading = false;
	
	public static RatesCatalog getInstance() {
		if (instance == null) {
			instance = new RatesCatalog();
		}
		return instance;
	}

	private RatesCatalog() {
		instance = this;
	}

	public ArrayList<RatesEntry> getAllRates() {
		return allRates;
	}
	
	/**
	 * An empty term returns the live list itself, not a copy. Otherwise the match ignores case and
	 * succeeds when the name contains the term or either code starts with it. For example, "de"
	 * matches a rate whose cca2 is "DE".
	 */
	public ArrayList<RatesEntry> searchRates(String term) {
		if(Helpers.isEmpty(term)) {
			return allRates;
		}
		ArrayList<RatesEntry> searchResults = new ArrayList<RatesEntry>();
		for(RatesEntry rate : allRates) {			
			if(rate.countryName.toUpperCase().startsWith(term.toUpperCase()) || rate.countryName.toUpperCase().contains(term.toUpperCase()) || 
					rate.getCca3().toUpperCase().startsWith(term.toUpperCase())	|| rate.cca2.toUpperCase().startsWith(term.toUpperCase())) {
					searchResults.add(rate);
			}
		}
		return searchResults;
	}
	
	public LinkedHashMap<String, RatesEntry> getRatesByCca3() {
		return ratesByCca3;
	}
	
	public ArrayList<RatesEntry> getFavouriteRates() {
		return favouriteRates;
	}

	public boolean isRatesLoading() {
		return ratesLoading;
	}

	public boolean isRatesLoaded() {
		return ratesLoaded;
	}

	public void setRatesLoading(boolean loading) {
		ratesLoading = loading;
	}

	public void setRatesLoaded(boolean loaded) {
		ratesLoaded = loaded;
	}

	public void loadRates(ArrayList<RatesEntry> list, ArrayList<String> favourites, Context context) {
		favouriteRates.clear();
		allRates.clear();
		
		for(RatesEntry rate : list) {
			// The name comes from CountryCodes first; if that is empty, "ant" takes the resource
			// string and every other rate falls back to its raw code.
			rate.countryName = CountryCodes.getInstance().getDisplayName(rate.getCca3());
			if(Helpers.isEmpty(rate.countryName)) {
				if ("ant".equalsIgnoreCase(rate.getCca3())) {
					rate.countryName = context.getResources().getString(R.string.payment_package_antilles);
				} else {
					rate.countryName = rate.getCca3();
				}
			}
			
			if(!"ant".equalsIgnoreCase(rate.getCca3())) {
				rate.cca2 = CountryCodes.getInstance().getCountry2(rate.getCca3());
			} else {
				// "ant" gets a fixed two-letter code instead of the CountryCodes lookup.
				rate.cca2 = "AN"; // special case
			}
			
			allRates.add(rate);
		}
		
		// Sorting before indexing makes the index follow country-name order.
		Collections.sort(allRates, rateComparator);
		
		ratesByCca3.clear();
		for(RatesEntry rate : allRates) {			
			ratesByCca3.put(rate.getCca3(), rate);
		}
		
		favouriteRates.clear();
		// Favourites are two-letter codes, each converted to three letters and upper-cased before
		// lookup, so a match needs the rate's code stored in upper case. Codes with no rate are
		// dropped, and the result keeps the order of the favourites list.
		for(String iso2Country : favourites) {
			String iso3Country = CountryCodes.getInstance().getIso3Country(iso2Country);
			RatesEntry rate = ratesByCca3.get(iso3Country.toUpperCase());
			if(rate != null) {				
				favouriteRates.add(rate);
			}
		}	
	}
}
