/*
 * Robolectric tests of the More tab's rows and of services reached from it, run against the stub
 * API server through the Registered and AccountTest helpers. Each test registers an account first,
 * and the server is stopped afterwards. started() takes the next activity intent the application
 * recorded, and settleUntil polls it until one appears. The tests drive views by id and then check
 * the started intent's target or extras, the latest dialog, stored preferences, what the server
 * recorded, or a widget's views.
 */
package com.bravirio.de.more;

import static com.bravirio.de.credit.Registered.dialogShows;
import static com.bravirio.de.credit.Registered.settleUntil;
import static com.bravirio.de.credit.Registered.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravirio.de.account.AccountTest;
import com.bravirio.de.api.request.GetAccountDataRequest;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.FeedbackReason;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.credit.Registered;
import com.bravirio.de.database.CallListDao;
import com.bravirio.de.gui.Main;
import com.bravirio.de.gui.fragments.activities.AppNewsfeed;
import com.bravirio.de.gui.fragments.activities.BandwidthTest;
import com.bravirio.de.gui.fragments.activities.BravirioInfo;
import com.bravirio.de.gui.fragments.activities.CallList;
import com.bravirio.de.gui.fragments.activities.InviteFriendsActivity;
import com.bravirio.de.gui.fragments.activities.InviteFriendsHistoryActivity;
import com.bravirio.de.gui.fragments.activities.InvoiceList;
import com.bravirio.de.gui.fragments.activities.OtherAppInfo;
import com.bravirio.de.gui.fragments.activities.Rates;
import com.bravirio.de.gui.fragments.activities.Settings;
import com.bravirio.de.gui.fragments.activities.Support;
import com.bravirio.de.gui.fragments.activities.SupportAccountLocked;
import com.bravirio.de.gui.fragments.activities.UIElements;
import com.bravirio.de.gui.fragments.activities.WebViewActivity;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.receiver.WidgetProviderLarge;
import com.bravirio.de.services.ActivityLifecycleService;
import com.bravirio.de.sip.R;
import com.bravirio.de.tasks2.AccountDataTask;
import com.bravirio.de.utils.ActivityUtils;
import com.bravirio.de.utils.Logger;
import com.bravirio.stubs.api.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;

/** The More tab's rows and what they open, the widget, push registration and background sync. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    /**
     * This is the Robolectric application of the running test; the helpers, shadows and preference
     * lookups all use it.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private int account;

    @Before
    public void register() throws Exception {
        server = Registered.server(context);
        account = Registered.account(context, server, "more@example.com");
        AccountTest.registeredIn(context, server);
    }

    @After
    public void stop() {
        server.stop();
    }

    private Intent started() {
        // Each call removes the intent it returns from the shadow's queue, so once the queue is
        // drained it returns null.
        return shadowOf(context).getNextStartedActivity();
    }

    /** Each row of the More tab opens its screen, and that screen starts. */
    @Test
    public void eachRowOpensItsScreen() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        // The pager is moved to index 4, and the rows are only clicked once rlSupport can be found
        // on Main.
        main.viewPager.setCurrentItem(4);
        settleUntil(() -> main.findViewById(R.id.rlSupport) != null ? true : null);
        // Intents Main started during its own setup are drained here, so the first intent read
        // after each click belongs to that click.
        while (started() != null) {
            // what Main itself started
        }
        Object[][] rows = {
                {R.id.rlCallList, CallList.class}, {R.id.rlInvoiceList, InvoiceList.class}, {R.id.rlDestinations, Rates.class},
                {R.id.rlAppNewsfeed, AppNewsfeed.class}, {R.id.rlInvite, InviteFriendsActivity.class},
                {R.id.rlFaqs, WebViewActivity.class}, {R.id.rlSettings, Settings.class}, {R.id.rlSupport, Support.class},
                {R.id.rlBravirioInfo, BravirioInfo.class}, {R.id.rlOtherApp, OtherAppInfo.class}, {R.id.rlUIElements, UIElements.class}};
        // Each pair holds a row id and the activity class that row must start. The row is clicked,
        // the intent is awaited and its component class is compared. That activity is then built
        // from the same intent and must either be shown or not be finishing.
        for (Object[] row : rows) {
            main.findViewById((Integer) row[0]).performClick();
            Intent open = settleUntil(this::started);
            // getComponent() is only non-null for an explicit intent, so each row must name its
            // target class.
            assertEquals(((Class<?>) row[1]).getName(), open.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity screen = Robolectric.buildActivity((Class<? extends Activity>) row[1], open).setup().get();
            assertTrue(screen.getWindow().getDecorView().isShown() || !screen.isFinishing());
        }
    }

    /** The FAQ row opens the help site's FAQ page from the help host setting. */
    @Test
    public void faqOpensTheHelpPage() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        main.viewPager.setCurrentItem(4);
        main.findViewById(R.id.rlFaqs).performClick();
        Intent open;
        // Intents queued before the one for WebViewActivity are skipped.
        while (!(open = started()).getComponent().getClassName().equals(WebViewActivity.class.getName())) {
            // earlier starts
        }
        // The expected URL is built from the stub server's host and port, so the help host setting
        // must point at that server.
        assertEquals("https://" + server.hostPort() + "/app/android/faqs-voip",
                open.getStringExtra(IntentExtra.WEBVIEW_URL.toString()));
    }

    /**
     * An invitation is sent and listed, and resent from the list; a second one to the same address
     * is "already invited", and one the server does not answer shows the server error. Neither tap
     * waits for the server's answer (held back while the test holds the server).
     */
    @Test
    public void inviteSentListedAndAlreadyInvited() throws Exception {
        ActivityUtils.inviteFriends(context);
        // The intent that inviteFriends started is used to build the invite screen.
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class, settleUntil(this::started)).setup().get();
        AccountTest.type(invite.findViewById(R.id.invite_sender), "Erika");
        AccountTest.type(invite.findViewById(R.id.invite_receiver), "friend@example.com");
        // The tap happens while this thread holds the server's lock, which the test describes as
        // holding back the server's answer. If the click waited for that answer, the test would
        // block here.
        synchronized (server) {
            invite.findViewById(R.id.btn_ok_invite).performClick();
        }
        settleUntil(() -> dialogShows(invite.getString(R.string.kInvitationSentSuccess)));
        // pendingNumber is a static field on AppPreferences, and String.valueOf turns a null value
        // into "null" instead of throwing.
        settleUntil(() -> String.valueOf(AppPreferences.pendingNumber).contains("friend@example.com") ? true : null);

        InviteFriendsHistoryActivity history = Robolectric.buildActivity(InviteFriendsHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.friend_history_recyclerview);
        settleUntil(() -> shown(list, "friend@example.com"));
        // The outbox size is read before the resend, so a later size above it proves that one more
        // invitation was sent.
        int sent = server.outbox().size();
        synchronized (server) {
            list.getChildAt(0).findViewById(R.id.btn_history_resend).performClick();
        }
        settleUntil(() -> server.outbox().size() > sent ? true : null);

        // The fields still hold the same address, so this tap must produce the "already invited"
        // dialog.
        invite.findViewById(R.id.btn_ok_invite).performClick();
        settleUntil(() -> dialogShows(invite.getString(R.string.kUserAlreadyInvited)));

        // With the server stopped, the next tap gets no answer and must show the server-error
        // string.
        server.stop();
        invite.findViewById(R.id.btn_ok_invite).performClick();
        settleUntil(() -> dialogShows(invite.getString(R.string.update_rest_api_server_error)));
    }

    /** The support mail carries the typed text, the diagnostics footer and the log file. */
    @Test
    public void supportMailWithFooterAndLog() throws Exception {
        // The storage permission is granted and a log line is written before the mail is built;
        // the mail must then carry an EXTRA_STREAM attachment.
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Logger.log("MoreTest", "a line of the app's log", Logger.LogLevel.OK);
        Intent open = new Intent(context, Support.class)
                .putExtra(IntentExtra.SUPPORT_OPENED_FROM.toString(), FeedbackReason.MORE_TAB.toString());
        Support support = Robolectric.buildActivity(Support.class, open).setup().get();
        support.findViewById(R.id.btnEmail).performClick();
        AccountTest.type(support.findViewById(R.id.etEmail), "My calls break off.");
        support.findViewById(R.id.btnSubmitEmail).performClick();
        // The started intent is a chooser, and the mail itself is the intent inside its
        // EXTRA_INTENT.
        Intent chooser = settleUntil(this::started);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("My calls break off."));
        // The footer must contain the customer number of the account registered in setup and the
        // reason passed when Support was opened.
        assertTrue(text.contains("Kundennummer: " + account));
        assertTrue(text.contains("Support opened from: " + FeedbackReason.MORE_TAB));
        assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /** The lock screen's support mail still opens when the screen was recreated while storage access was asked. */
    @Test
    public void lockedSupportMailAfterRecreation() throws Exception {
        ActivityController<SupportAccountLocked> controller = Robolectric.buildActivity(SupportAccountLocked.class).setup();
        SupportAccountLocked support = controller.get();
        support.findViewById(R.id.btnEmail).performClick();
        AccountTest.type(support.findViewById(R.id.etEmail), "My account is locked.");
        support.findViewById(R.id.btnSubmitEmail).performClick();
        // OK in the first dialog must lead to a permission request, which is captured so the
        // request code and permissions can be replayed.
        settleUntil(() -> ShadowDialog.getLatestDialog()).findViewById(R.id.btOk).performClick();
        ShadowActivity.PermissionsRequest asked = settleUntil(() -> shadowOf(support).getLastRequestedPermission());

        // recreate() replaces the activity, and the denied result is delivered to the new
        // instance. The mail must still start with the text typed into the old one.
        SupportAccountLocked recreated = controller.recreate().get();
        recreated.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent mail = settleUntil(this::started).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("My account is locked."));
    }

    /** The home-screen widget shows the credit the server holds once account data arrives. */
    @Test
    public void widgetShowsServerCredit() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        // A widget of WidgetProviderLarge with the appwidget_large layout is created; its id is
        // used to read the rendered views.
        int id = widgets.createWidget(WidgetProviderLarge.class, R.layout.appwidget_large);
        server.recordPayment(account, 4f);
        // The account-data task runs on the thread pool. After the payment of 4, the widget's
        // credit text must come to contain "4.00".
        new AccountDataTask(null, new GetAccountDataRequest(context), context, false, false, false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        TextView credit = widgets.getViewFor(id).findViewById(R.id.credit);
        settleUntil(() -> credit.getText().toString().contains("4.00") ? true : null);
    }

    /** The bandwidth test stores latency, download and upload measured against the speed-test host. */
    @Test
    public void bandwidthTestStoresResults() throws Exception {
        BandwidthTest screen = Robolectric.buildActivity(BandwidthTest.class).setup().get();
        // The test is started with 256 in the kilobyte field.
        AccountTest.type(screen.findViewById(R.id.etKilobyte), "256");
        screen.findViewById(R.id.btBandwidthTest).performClick();
        TextView download = screen.findViewById(R.id.tvBandwidthDownload);
        // The wait lasts until the upload speed is positive and the download label no longer reads
        // "No measurement"; download speed and latency must then be positive as well.
        settleUntil(() -> AppPreferences.getUploadSpeed() > 0 && !download.getText().toString().contains("No measurement") ? true : null);
        assertTrue(AppPreferences.getDownloadSpeed() > 0);
        assertTrue(AppPreferences.getLatency() > 0);
    }

    /** With a push token stored, Main registers it with the server and clears the pending flag. */
    @Test
    public void pushTokenRegistered() throws Exception {
        // The token and the changed flag are written straight into the default preferences.
        // loadPreferences() then reads them into AppPreferences before Main starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("PUSH_TOKEN", "push-token-1").putBoolean("GCM_PUSH_TOKEN_CHANGED", true).commit();
        AppPreferences.loadPreferences(context);
        Robolectric.buildActivity(Main.class).setup();
        // The server's account record must come to hold the token under its "push" entry.
        settleUntil(() -> server.account(account).path("push").toString().contains("push-token-1") ? true : null);
        // The default of true means a missing key keeps the wait going, so only the flag
        // explicitly set to false ends it.
        settleUntil(() -> PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GCM_PUSH_TOKEN_CHANGED", true) ? null : true);
    }

    /** The lifecycle service syncs the server's calls into the local call list and counts the launch. */
    @Test
    public void backgroundSyncLoadsCalls() throws Exception {
        server.addCall(account, "+4930123456", 90);
        // Only create() is called on the service, and the local call list must then become
        // non-empty from the call added on the server.
        Robolectric.buildService(ActivityLifecycleService.class).create();
        settleUntil(() -> CallListDao.loadCallList(context).isEmpty() ? null : true);
    }
}
