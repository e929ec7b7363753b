/*
 * Robolectric UI tests of the credit tab in Main and the screens it opens: the credit amount,
 * package browsing, the top-up web page and voucher redemption. Each test gets a fresh ApiServer
 * and registered account from Registered in @Before. It drives activities by clicks, builds each
 * next activity from the Intent the previous one started, and waits with Registered.settleUntil.
 * Where money moves, it also checks the server's records. The PostingWebView shadow records the
 * URL, body and answer of what the WebView posts.
 */
package com.bravirio.de.credit;

import static com.bravirio.de.credit.Registered.dialogShows;
import static com.bravirio.de.credit.Registered.settleUntil;
import static com.bravirio.de.credit.Registered.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravirio.de.StartActivity;
import com.bravirio.de.gui.Main;
import com.bravirio.de.gui.fragments.activities.PurchasePackagesInApp;
import com.bravirio.de.gui.fragments.activities.RedeemBonusCodeInApp;
import com.bravirio.de.gui.fragments.activities.WebViewActivity;
import com.bravirio.de.sip.R;
import com.bravirio.de.widgets.MaterialEditText;
import com.bravirio.host.PostingWebView;
import com.bravirio.stubs.api.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class CreditTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private int account;

    @Before
    public void register() throws Exception {
        // The server must exist before the account, since registration runs against it.
        server = Registered.server(context);
        account = Registered.account(context, server, "credit@example.com");
    }

    @After
    public void stop() throws Exception {
        // Background tasks are awaited before the server stops, so tasks still running can reach
        // it.
        Registered.quiet();
        server.stop();
    }

    private Main creditTab() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // Page index 3 of the view pager is the page these tests use as the credit tab.
        main.viewPager.setCurrentItem(3);
        return main;
    }

    /**
     * Returns the view only while it is shown (it and its ancestors visible and attached), else
     * null, so settleUntil can wait on it.
     */
    private static View visible(View view) {
        return view.isShown() ? view : null;
    }

    /** The credit tab shows the credit the server holds, and a tap on its icon reads it again. */
    @Test
    public void creditShownAndRefreshed() throws Exception {
        // The payment is recorded before Main is built, so the first credit load already sees 5.
        server.recordPayment(account, 5f);
        Main main = creditTab();
        TextView credit = main.findViewById(R.id.tvCredit);
        settleUntil(() -> credit.isShown() && credit.getText().toString().equals("€ 5.00") ? credit : null);

        server.recordPayment(account, 2.5f);
        main.findViewById(R.id.ivCredit).performClick();
        // After a second payment of 2.5, the refreshed text must read the sum: 5 + 2.5 gives €
        // 7.50.
        settleUntil(() -> credit.getText().toString().equals("€ 7.50") ? credit : null);
    }

    /** The package search (menu 14) narrows the countries; a country's row opens its packages, priced as the server offers them. */
    @Test
    public void countryRowOpensItsPackages() throws Exception {
        Main main = creditTab();
        LinearLayout rows = main.findViewById(R.id.llPackageContainer);
        // Package rows are tagged with their three-letter country code. findViewWithTag returns
        // null until the rows exist, so this waits for the load.
        View germany = settleUntil(() -> (View) rows.findViewWithTag("DEU"));
        main.onOptionsItemSelected(new RoboMenuItem(14));
        assertTrue(main.findViewById(R.id.rlSearch).isShown());
        ((MaterialEditText) main.findViewById(R.id.etSearch)).setText("germ");
        // Typing the query hides non-matching rows with GONE, checked here on the USA row.
        assertEquals(View.GONE, rows.findViewWithTag("USA").getVisibility());
        germany.performClick();
        assertEquals(View.GONE, main.findViewById(R.id.rlSearch).getVisibility());
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(PurchasePackagesInApp.class.getName(), open.getComponent().getClassName());

        // The package screen is built from the captured Intent, so it gets the country chosen on
        // the row.
        PurchasePackagesInApp packages = Robolectric.buildActivity(PurchasePackagesInApp.class, open).setup().get();
        assertEquals("Germany", ((TextView) packages.findViewById(R.id.tvCountry)).getText().toString());
        assertEquals("€ 2.99", ((TextView) packages.findViewById(R.id.tvSmartPrice)).getText().toString());
        assertEquals("€ 6.99", ((TextView) packages.findViewById(R.id.tvBestPrice)).getText().toString());
    }

    /** Top-up posts the login to the add-credit page; the page is unpaid, so coming back adds no credit. */
    @Test
    public void topUpPagePostsLoginAndAddsNoCredit() throws Exception {
        Main main = creditTab();
        settleUntil(() -> visible(main.findViewById(R.id.btProduct))).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, open).setup().get();
        // Shadow.extract gives the PostingWebView shadow behind the activity's WebView, which
        // holds what was posted.
        PostingWebView page = Shadow.extract((WebView) web.findViewById(R.id.paymentWebViewBox));
        assertEquals("https://" + server.hostPort() + "/app/android/add-credit", page.getPostedUrl());
        // The body is form-encoded, so the at sign in the e-mail becomes %40.
        assertEquals("_username=credit%40example.com&_password=secret1", page.getPostedBody());
        assertTrue(page.getAnswer(), page.getAnswer().startsWith("200 Add credit"));

        web.onBackPressed();
        assertTrue(web.isFinishing());
        // Delivers RESULT_CANCELED to Main as if the web screen had returned; the credit must then
        // still read € 0.00, on screen and on the server.
        shadowOf(main).receiveResult(open, Activity.RESULT_CANCELED, null);
        TextView credit = main.findViewById(R.id.tvCredit);
        settleUntil(() -> credit.getText().toString().equals("€ 0.00") ? credit : null);
        assertEquals(0f, server.credit(account), 0f);
    }

    private RedeemBonusCodeInApp redeemScreen(Main main) throws Exception {
        // Waits for the redeem button to be shown, taps it and builds the started screen from its
        // Intent.
        settleUntil(() -> visible(main.findViewById(R.id.btRedeemBonusCode))).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(RedeemBonusCodeInApp.class, open).setup().get();
    }

    /**
     * Types the code and taps send without waiting; callers wait for the outcome.
     */
    private static void redeem(Activity screen, String code) {
        ((MaterialEditText) screen.findViewById(R.id.etCode)).setText(code);
        screen.findViewById(R.id.btSend).performClick();
    }

    /** A valid voucher is redeemed and the credit tab shows the credit risen by its value. */
    @Test
    public void validVoucherRaisesCredit() throws Exception {
        // The expiry is one day ahead: 86400000 ms = 24 × 60 × 60 × 1000.
        server.addVoucher("SPRING5", 5f, "credit", System.currentTimeMillis() + 86400000L, 10, false);
        Main main = creditTab();
        RedeemBonusCodeInApp screen = redeemScreen(main);
        redeem(screen, "SPRING5");
        settleUntil(() -> dialogShows(context.getString(R.string.redeem_success)));
        TextView credit = main.findViewById(R.id.tvCredit);
        settleUntil(() -> credit.getText().toString().equals("€ 5.00") ? credit : null);
        assertEquals(5f, server.credit(account), 0f);
    }

    /** A link with a code opens the voucher screen with the code filled in, ready to redeem. */
    @Test
    public void voucherLinkFillsTheCode() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bravirio://voucher/RedeemBonusCodeInApp/WELCOME5"));
        // StartActivity handles the ACTION_VIEW link and starts the voucher screen; the code in
        // the link's last path segment must end up in the field.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, link).setup().get();
        Intent open = shadowOf(start).getNextStartedActivity();
        RedeemBonusCodeInApp screen = Robolectric.buildActivity(RedeemBonusCodeInApp.class, open).setup().get();
        assertEquals("WELCOME5", ((MaterialEditText) screen.findViewById(R.id.etCode)).getText().toString());
        screen.findViewById(R.id.btSend).performClick();
        settleUntil(() -> dialogShows(context.getString(R.string.redeem_success)));
    }

    /** An empty, a used and an expired code each show their own message. */
    @Test
    public void voucherErrorsShowTheirMessages() throws Exception {
        long tomorrow = System.currentTimeMillis() + 86400000L;
        server.addVoucher("USED5", 5f, "credit", tomorrow, 10, false);
        server.addVoucher("OLD5", 5f, "credit", System.currentTimeMillis() - 1000, 10, false);
        RedeemBonusCodeInApp screen = redeemScreen(creditTab());
        View root = screen.getWindow().getDecorView();

        redeem(screen, "");
        // The empty-code message appears in the screen itself, not in a dialog, and is checked
        // right after the tap with no waiting.
        assertTrue(shown(root, context.getString(R.string.redeem_error5)) != null);

        redeem(screen, "USED5");
        settleUntil(() -> dialogShows(context.getString(R.string.redeem_success)));
        // A second use of the same code must bring the used-code message. dialogShows reads only
        // the latest dialog, so the earlier success dialog cannot satisfy this wait.
        redeem(screen, "USED5");
        settleUntil(() -> dialogShows(context.getString(R.string.redeem_error1)));

        redeem(screen, "OLD5");
        settleUntil(() -> dialogShows(context.getString(R.string.redeem_error2)));
    }
}
