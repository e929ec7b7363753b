/*
 * Robolectric tests for screens reached from the main activity's More tab: the rates list and its
 * search, the invoice list, and the news feed. Each test opens Main, clicks a row through
 * fromMoreTab, and builds the started activity from the captured intent, so the screen gets the
 * extras a real click gives it. A fresh API server comes from Registered.server for each test and
 * is stopped after Registered.quiet() in stop(). Most tests register an account on that server
 * first. Waits go through settleUntil, whose conditions return null while not ready.
 */
package com.bravirio.de.rates;

import static com.bravirio.de.credit.Registered.settleUntil;
import static com.bravirio.de.credit.Registered.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.credit.Registered;
import com.bravirio.de.gui.Main;
import com.bravirio.de.gui.fragments.RatesFragment;
import com.bravirio.de.gui.fragments.activities.AppNewsfeed;
import com.bravirio.de.gui.fragments.activities.InvoiceList;
import com.bravirio.de.gui.fragments.activities.InvoiceListDetail;
import com.bravirio.de.gui.fragments.activities.Rates;
import com.bravirio.de.gui.fragments.activities.WebViewActivity;
import com.bravirio.de.json.entities.RatesEntry;
import com.bravirio.de.sip.R;
import com.bravirio.de.widgets.MaterialEditText;
import com.bravirio.stubs.api.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RatesTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void start() throws Exception {
        // A fresh server for each test; later calls such as Registered.account and recordPayment
        // act on this instance.
        server = Registered.server(context);
    }

    @After
    public void stop() throws Exception {
        // Called ahead of server.stop(), the same order the retry test keeps before it destroys
        // its failed screen.
        Registered.quiet();
        server.stop();
    }

    /** Opens a row of the More tab and returns the intent it started. */
    private Intent fromMoreTab(int row) {
        // setup() takes Main through create, start and resume, and every call builds a new Main,
        // so each intent comes from its own activity.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.viewPager.setCurrentItem(4);
        main.findViewById(row).performClick();
        // Returns the next activity the click started, or null if it started none; callers read
        // its component or pass it straight to buildActivity.
        return shadowOf(main).getNextStartedActivity();
    }

    /** The country names the rates list shows, section headers left out. */
    private static List<String> countries(RatesFragment fragment) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < fragment.ratesAdapter.getCount(); i++) {
            RatesEntry entry = fragment.ratesAdapter.getItem(i);
            // Section entries are headers, not countries, so leaving them out lets callers compare
            // plain name lists such as [Germany].
            if (!entry.isSection()) {
                names.add(entry.countryName);
            }
        }
        return names;
    }

    /**
     * Lists the rates, then searches through menu 15: one country, then none (a list with no rows).
     * Returns Germany's row as the search for it showed it.
     */
    private RatesEntry listAndSearch() throws Exception {
        Rates rates = Robolectric.buildActivity(Rates.class, fromMoreTab(R.id.rlDestinations)).setup().get();
        // The rates screen holds its list in its first fragment; the cast fails if another
        // fragment sits at index 0.
        RatesFragment fragment = (RatesFragment) rates.getSupportFragmentManager().getFragments().get(0);
        // Waits for more than one country, Germany among them, so the single row left after the
        // search proves that the filter worked and not that the list was short.
        settleUntil(() -> countries(fragment).size() > 1 && countries(fragment).contains("Germany") ? true : null);

        Toolbar toolbar = rates.findViewById(R.id.toolbar);
        // settleUntil also returns the value it waited for, here the menu item with id 15 once the
        // toolbar has it.
        rates.onOptionsItemSelected(settleUntil(() -> toolbar.getMenu().findItem(15)));
        // The search field is used only after its bar is shown.
        settleUntil(() -> rates.findViewById(R.id.rlSearch).isShown() ? true : null);
        MaterialEditText search = rates.findViewById(R.id.etSearch);
        search.setText("germ");
        // Filtering happens as the text is set, so the list is checked at once with no wait;
        // "germ" must match "Germany" despite the capital letter.
        assertEquals(List.of("Germany"), countries(fragment));
        // Index 1 rather than 0, because a section header comes before the only country row; the
        // entry is read before the next search replaces the list.
        RatesEntry germany = fragment.ratesAdapter.getItem(1);
        search.setText("xyz");
        // A string that matches no country leaves no country rows; countries() ignores any headers
        // still in the adapter.
        assertEquals(List.of(), countries(fragment));
        return germany;
    }

    /** Before registration: the rates of the chosen country (GET /rates/DEU). */
    @Test
    public void ratesBeforeRegistration() throws Exception {
        // The user is unregistered but past the registration prompt, and Germany is the chosen
        // country in both code forms, so the screen asks for rates by the three-letter code.
        AppPreferences.setRegistered(context, false);
        AppPreferences.setSkipRegistration(context, true);
        AppPreferences.setCountry2LetterCode(context, "DE");
        AppPreferences.setCountry3LetterCode(context, "DEU");
        listAndSearch();
    }

    /**
     * For a registered user: the account's rates. Germany has packages, so its row shows the
     * cheapest price per minute, its 1.9 cent landline rate.
     */
    @Test
    public void ratesOfARegisteredUser() throws Exception {
        Registered.account(context, server, "rates@example.com");
        // The deal label is compared as the exact text on screen, cent sign included.
        assertEquals("from 1.9 \u00a2", listAndSearch().isDealPrice);
    }

    /** Rates whose request failed (the server unreachable) load when the rates screen is opened again. */
    @Test
    public void ratesLoadAgainAfterAFailedRequest() throws Exception {
        Registered.account(context, server, "retry@example.com");
        // Port 1 on the loopback address has no listener, so the first rates request fails.
        ServerConfig.apiHost = "127.0.0.1:1";
        Intent open = fromMoreTab(R.id.rlDestinations);
        // The intent is kept and reused below, so both screens open with the same extras.
        ActivityController<Rates> failed = Robolectric.buildActivity(Rates.class, open).setup();
        Registered.quiet();
        // The failed screen goes through its whole lifecycle before the second one opens.
        failed.pause().stop().destroy();

        // Points back at the running server, so only the second screen's requests can succeed.
        ServerConfig.apiHost = server.hostPort();
        Rates rates = Robolectric.buildActivity(Rates.class, open).setup().get();
        RatesFragment fragment = (RatesFragment) rates.getSupportFragmentManager().getFragments().get(0);
        // Passes only if the reopened screen asks for the rates again instead of keeping the
        // failed result.
        settleUntil(() -> countries(fragment).contains("Germany") ? true : null);
    }

    /** A payment's invoice is listed and opens in detail. */
    @Test
    public void invoiceListedAndOpened() throws Exception {
        // account returns the account id that recordPayment needs to attach the 10.00 top-up.
        int account = Registered.account(context, server, "invoices@example.com");
        server.recordPayment(account, 10f);
        InvoiceList list = Robolectric.buildActivity(InvoiceList.class, fromMoreTab(R.id.rlInvoiceList)).setup().get();
        ListView rows = list.findViewById(android.R.id.list);
        // Waits for at least one row before it searches the window for the top-up's text.
        settleUntil(() -> rows.getAdapter().getCount() > 0 ? true : null);
        View row = settleUntil(() -> shown(list.getWindow().getDecorView(), "Credit top-up"));
        // performItemClick needs the row's adapter position, which is taken from the view found by
        // its text.
        rows.performItemClick(row, rows.getPositionForView(row), 0);

        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(InvoiceListDetail.class.getName(), open.getComponent().getClassName());
                InvoiceListDetail detail = Robolectric.buildActivity(InvoiceListDetail.class, open).setup().get();
        // The 10f payment is shown with the euro sign and two decimals.
        assertEquals("€ 10.00", ((TextView) detail.findViewById(R.id.tvTotal)).getText().toString());
        assertEquals("Credit top-up", ((TextView) detail.findViewById(R.id.tvDescription)).getText().toString());
    }

    /** News are listed; a hidden item stays hidden; an item's action opens the top-up page. */
    @Test
    public void newsListedHiddenAndActed() throws Exception {
        Registered.account(context, server, "news@example.com");
        Intent open = fromMoreTab(R.id.rlAppNewsfeed);
        AppNewsfeed news = Robolectric.buildActivity(AppNewsfeed.class, open).setup().get();
        View root = news.getWindow().getDecorView();
        settleUntil(() -> shown(root, "Top up offer"));
        // shown returns the view that shows the text, or null, so it works both as a wait
        // condition and as a lookup.
        View welcome = settleUntil(() -> shown(root, "Welcome"));

        // Climbs from the text's parent to the first ancestor that holds a delete view; that
        // ancestor is the news item's row, and its own delete button is clicked.
        View item = (View) welcome.getParent();
        while (item.findViewById(R.id.delete) == null) {
            item = (View) item.getParent();
        }
        item.findViewById(R.id.delete).performClick();
        // The wait is inverted here: it ends once no view shows the text.
        settleUntil(() -> shown(root, "Welcome") == null ? true : null);

        // A second screen opened with the same intent shows whether the hiding was kept, and not
        // just dropped from the first screen's list.
        AppNewsfeed again = Robolectric.buildActivity(AppNewsfeed.class, open).setup().get();
        View root2 = again.getWindow().getDecorView();
        settleUntil(() -> shown(root2, "Top up offer"));
        assertEquals(null, shown(root2, "Welcome"));

        shown(root2, "Top up").performClick();
        Intent web = shadowOf(again).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The expected URL is built from the running server's host and port, so it follows
        // whatever port the server got.
        assertEquals("https://" + server.hostPort() + "/app/android/add-credit",
                web.getStringExtra(IntentExtra.WEBVIEW_URL.toString()));
    }
}
