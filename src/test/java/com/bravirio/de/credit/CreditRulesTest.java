/*
 * Robolectric unit tests of the app's money rules: CurrencyFormatter output, and the sorting,
 * grouping and search done by the PaymentCatalog and RatesCatalog singletons. Catalog input is
 * parsed from inline JSON with Jackson into the app's entity classes. It is loaded with the
 * application context, then read back through the catalogs' getters.
 */
package com.bravirio.de.credit;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.bravirio.billing.PaymentCatalog;
import com.bravirio.billing.RatesCatalog;
import com.bravirio.de.core.CurrencyFormatter;
import com.bravirio.de.json.entities.GetPaymentOptions;
import com.bravirio.de.json.entities.PaymentPackagesEntry;
import com.bravirio.de.json.entities.PaymentProductEntry;
import com.bravirio.de.json.entities.RatesEntry;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CreditRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Parses the JSON strings below into GetPaymentOptions and RatesEntry objects.
     */
    private final ObjectMapper json = new ObjectMapper();

    /** Amounts: the table's symbol and decimals (CZK on the right, none), names for offers, minor units for rates, stored credit. */
    @Test
    public void currencyFormatting() {
        assertEquals("€ 5.00", CurrencyFormatter.formatCurrency(5f, "EUR"));
        // CZK is shown with no decimals and the symbol after the amount, so 12.6 rounds up to 13.
        assertEquals("13 Kč", CurrencyFormatter.formatCurrency(12.6f, "CZK"));
        assertEquals("$ (USD) 3.99", CurrencyFormatter.formatCurrencyWithAltSymbol(3.99f, "USD"));
        // Minor units: 0.019 EUR times 100 gives 1.9, shown with one decimal and the cent sign.
        assertEquals("1.9 ¢", CurrencyFormatter.formatMinorUnits("EUR", 0.019f));

        // With no credit stored, the result is a bare 0.0 without a symbol.
        assertEquals("0.0", CurrencyFormatter.formatCredit(context));
        // commit writes synchronously, so the next formatCredit call reads 7.5 GBP.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("CREDIT", 7.5f).putString("CURRENCY", "GBP").commit();
        assertEquals("£ 7.50", CurrencyFormatter.formatCredit(context));
    }

    /**
     * Anything that is not a PaymentProductEntry is cast to PaymentPackagesEntry, so an entry of
     * another type would throw ClassCastException.
     */
    private static List<String> ids(List<? extends Object> entries) {
        List<String> ids = new ArrayList<>();
        for (Object e : entries) {
            ids.add(e instanceof PaymentProductEntry ? ((PaymentProductEntry) e).getId() : ((PaymentPackagesEntry) e).getId());
        }
        return ids;
    }

    /** Order: products by position; packages by country name, then position; rates by name; search by name or code. */
    @Test
    public void catalogSorting() throws Exception {
        // Input order differs from the expected order in every group: products come as positions
        // 3, 1, 2 and countries as USA, DEU, DEU, AUT.
        GetPaymentOptions options = json.readValue("{\"products\":["
                + "{\"id\":\"credit.20\",\"price\":20,\"currency\":\"EUR\",\"display_position\":3},"
                + "{\"id\":\"credit.5\",\"price\":5,\"currency\":\"EUR\",\"display_position\":1},"
                + "{\"id\":\"credit.10\",\"price\":10,\"currency\":\"EUR\",\"display_position\":2}],\"packages\":["
                + "{\"id\":\"pkg.usa.500mins.30d\",\"price\":3.99,\"currency\":\"EUR\",\"display_position\":1},"
                + "{\"id\":\"pkg.deu.300mins.1m\",\"price\":6.99,\"currency\":\"EUR\",\"display_position\":2},"
                + "{\"id\":\"pkg.deu.100mins.30d\",\"price\":2.99,\"currency\":\"EUR\",\"display_position\":1},"
                + "{\"id\":\"pkg.aut.60mins.30d\",\"price\":1.99,\"currency\":\"EUR\",\"display_position\":1}],\"methods\":[]}",
                GetPaymentOptions.class);
        PaymentCatalog.getInstance().loadOptions(context, options);
        assertEquals(List.of("credit.5", "credit.10", "credit.20"), ids(PaymentCatalog.getInstance().getProducts()));
        // The key set is copied to a list, so the map's own iteration order is what gets compared.
        assertEquals(List.of("AUT", "DEU", "USA"), new ArrayList<>(PaymentCatalog.getInstance().getPackagesByCountry().keySet()));
        // Within Germany, position 1 (the 100-minute package) comes before position 2 although it
        // was listed after it.
        assertEquals(List.of("pkg.deu.100mins.30d", "pkg.deu.300mins.1m"), ids(PaymentCatalog.getInstance().getPackagesByCountry().get("DEU")));

        ArrayList<RatesEntry> rates = json.readValue("[{\"cca3\":\"USA\",\"landline\":0.012},{\"cca3\":\"DEU\",\"landline\":0.019},"
                + "{\"cca3\":\"GBR\",\"landline\":0.015},{\"cca3\":\"AUT\",\"landline\":0.021}]", new TypeReference<ArrayList<RatesEntry>>() { });
        // The favourites list holds a two-letter code, yet the favourite rate comes back with the
        // three-letter GBR.
        RatesCatalog.getInstance().loadRates(rates, new ArrayList<>(List.of("GB")), context);
        List<String> names = new ArrayList<>();
        for (RatesEntry rate : RatesCatalog.getInstance().getAllRates()) names.add(rate.countryName);
        assertEquals(List.of("Austria", "Germany", "United Kingdom", "United States"), names);
        assertEquals("GBR", RatesCatalog.getInstance().getFavouriteRates().get(0).getCca3());
        // The lowercase query matches both United names, so matching ignores case.
        assertEquals(2, RatesCatalog.getInstance().searchRates("united").size());
        // No country name here contains de, so this match can only come through the code DEU.
        assertEquals("DEU", RatesCatalog.getInstance().searchRates("de").get(0).getCca3());
        assertEquals(0, RatesCatalog.getInstance().searchRates("xyz").size());
    }
}
