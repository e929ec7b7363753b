/*
 * Robolectric tests of writing, listing and deleting SMS against the stub API server. Setup
 * registers an account, runs LoadData on the thread pool and waits until PurchaseHistory reports
 * its history loaded, so every test starts after that sync. write() opens a fresh MessageDetail,
 * fills recipient and text and taps send; it returns the screen so the test can watch its
 * conversation list or the latest dialog. Every screen a test opens is recorded and torn down in
 * stop() before the server stops.
 */
package com.bravirio.de.history;

import static com.bravirio.de.contacts.Phone.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.bravirio.billing.PurchaseHistory;
import com.bravirio.de.contacts.Phone;
import com.bravirio.de.database.SmsStore;
import com.bravirio.de.gui.tasks.LoadData;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.gui.dialogs.SmsErrorDialog;
import com.bravirio.de.gui.dialogs.SmsTooLongDialog;
import com.bravirio.de.gui.dialogs.WrongSmsNumberDialog;
import com.bravirio.de.gui.fragments.MessageListFragment;
import com.bravirio.de.gui.fragments.activities.MessageActivity;
import com.bravirio.de.gui.fragments.activities.MessageDetail;
import com.bravirio.de.model.Section;
import com.bravirio.de.sip.R;
import com.bravirio.stubs.api.ApiServer;
import com.bravirio.stubs.contacts.ContactsProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private ApiServer server;
    private int account;

    @Before
    public void registeredUser() throws Exception {
        ContactsProviderStub.install();
        Phone.countryChosen();
        server = Phone.server();
        account = Phone.registered(server, "sms@example.org", "1702223344");
        // The app's background sync at start, which also reads the stored SMS.
        new LoadData(RuntimeEnvironment.getApplication()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        settleUntil(() -> PurchaseHistory.getInstance().isHistoryLoaded());
    }

    /** Screens a test opened; closed after it, so their fragments leave the shared event bus. */
    private final ArrayList<ActivityController<?>> started = new ArrayList<>();

    private <T extends android.app.Activity> T open(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        started.add(controller);
        return controller.get();
    }

    @After
    public void stop() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
        server.stop();
        AppPreferences.setRegistered(RuntimeEnvironment.getApplication(), false);
    }

    private MessageDetail write(String to, String text) {
        // Every call opens a new MessageDetail, so a test that writes three times leaves three
        // screens, and all of them are closed in stop().
        MessageDetail screen = open(MessageDetail.class);
        ((EditText) screen.findViewById(R.id.etMessageTo)).setText(to);
        ((EditText) screen.findViewById(R.id.etMessageText)).setText(text);
        screen.findViewById(R.id.btMessageSend).performClick();
        return screen;
    }

    /** An SMS written to a number is sent (credit drops), shown in its conversation and listed. */
    @Test
    public void smsToNumberIsSentAndListed() throws Exception {
        // Five units of credit are recorded first, because the test later requires the server's
        // credit to fall below 5 after the send.
        server.recordPayment(account, 5f);
        MessageActivity messages = open(MessageActivity.class);
        // The message list is opened before writing, so it is already showing when the new SMS
        // arrives and must list it.
        MessageListFragment list = (MessageListFragment) messages.getSupportFragmentManager().getFragments().get(0);
        MessageDetail screen = write("+493012345670", "Hello Anna");
        ListView conversation = screen.findViewById(R.id.lvMessageDetail);
        settleUntil(() -> conversation.getAdapter().getCount() > 0);

        List<String[]> outbox = server.outbox();
        // Only the newest outbox entry is checked: its element at index 4 must equal the text that
        // was typed.
        assertEquals("Hello Anna", outbox.get(outbox.size() - 1)[4]);
        assertTrue(server.credit(account) < 5f);
        // The credit kept in AppPreferences must match the server's value to within 0.001.
        assertEquals(server.credit(account), AppPreferences.getCredit(), 0.001f);

        settleUntil(() -> list.adapter.getCount() > 0);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.adapter.getCount(); i++) {
            Section row = list.adapter.getItem(i);
            // Each row is reduced to "title: sectionName", so the SMS sent above is expected as
            // "+493012345670: Hello Anna".
            rows.add(row.title + ": " + row.sectionName);
        }
        assertTrue(rows.toString(), rows.contains("+493012345670: Hello Anna"));
    }

    /** Two of three sent SMS are selected and deleted after the confirmation; Cancel in it deletes nothing. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void selectedSmsDeletedAfterConfirmation() throws Exception {
        server.recordPayment(account, 5f);
        String[] texts = {"One", "Two", "Three"};
        MessageDetail screen = write("+493012345670", texts[0]);
        ListView conversation = screen.findViewById(R.id.lvMessageDetail);
        // For i = 1, the loop waits for "One" to show and then sends "Two". For i = 2, it waits
        // for two rows and sends "Three". For i = 3, it only waits for three rows. Each send
        // therefore starts after the previous one is shown.
        for (int i = 1; i <= texts.length; i++) {
            // The loop counter is copied into a local that does not change, so the lambda can read
            // it.
            int count = i;
            // The lambda returns null until the count matches, which keeps settleUntil polling.
            settleUntil(() -> conversation.getAdapter().getCount() == count ? true : null);
            if (i < texts.length) {
                ((EditText) screen.findViewById(R.id.etMessageText)).setText(texts[i]);
                screen.findViewById(R.id.btMessageSend).performClick();
            }
        }
        // The menu item with id 8 is clicked through the shadow activity. The wait then lasts
        // until three rows exist and the first row's cbDelete checkbox is shown.
        shadowOf(screen).clickMenuItem(8);
        settleUntil(() -> conversation.getChildCount() == 3 && conversation.getChildAt(0).findViewById(R.id.cbDelete).isShown() ? true : null);
        // Rows 0 and 1 are tapped; the final check that "Three" is the row left shows that these
        // were "One" and "Two".
        conversation.getChildAt(0).performClick();
        conversation.getChildAt(1).performClick();

        screen.findViewById(R.id.ivActionDelete).performClick();
        // btNOk is tapped first and the main looper is idled, so any deletion it started would
        // already have run; all three rows must remain.
        ShadowDialog.getLatestDialog().findViewById(R.id.btNOk).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, conversation.getAdapter().getCount());
        // The delete view is tapped again, and this time the dialog's btOk confirms. After that,
        // only one row may remain.
        screen.findViewById(R.id.ivActionDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        settleUntil(() -> conversation.getAdapter().getCount() == 1 ? true : null);
        // The remaining row's description is the key into the map that getSmsByNumber returns.
        Section left = (Section) conversation.getAdapter().getItem(0);
        assertEquals("Three", left.sectionName);
        // The store marks the two deleted, so the next start leaves them out.
        int deleted = 0;
        // Every stored SMS under that key is checked, and exactly two must carry the deleted flag.
        for (Section sms : SmsStore.getSmsByNumber(RuntimeEnvironment.getApplication()).get(left.description)) {
            deleted += sms.deleted ? 1 : 0;
        }
        assertEquals(2, deleted);
    }

    /** No valid recipient, a text over the part limit and too little credit each show their dialog. */
    @Test
    public void wrongNumberTooLongAndRefusedShowDialogs() throws Exception {
        // "12" is rejected on the tap itself, since the dialog is checked at once without
        // settling.
        write("12", "Hi");
        assertTrue(ShadowDialog.getLatestDialog() instanceof WrongSmsNumberDialog);

        StringBuilder longText = new StringBuilder();
        // The loop appends ten characters while the length is at most 3 * 153 = 459, so it stops
        // at 460 characters.
        while (longText.length() <= 3 * 153) {
            longText.append("0123456789");
        }
        write("+493012345670", longText.toString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof SmsTooLongDialog);

        // No payment is recorded in this test. The send must end in an SmsErrorDialog, which
        // settleUntil returns once it is the latest dialog, and whose message must contain
        // "(402)".
        write("+493012345670", "No credit left");
        Dialog refused = settleUntil(() -> ShadowDialog.getLatestDialog() instanceof SmsErrorDialog ? ShadowDialog.getLatestDialog() : null);
        assertTrue(Phone.texts(refused.getWindow().getDecorView(), R.id.message).toString().contains("(402)"));
    }
}
