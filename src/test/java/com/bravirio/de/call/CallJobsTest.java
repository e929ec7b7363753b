/*
 * Places calls through the app's screens with a CallSetup, which registers an account, holds the
 * server and runs the SipService. It then checks the call screen's state label, texts and
 * controls. The call starts from Main's dial pad, a contact's detail, the call history, an intent
 * from another app or a number handed to Main. One test opens CallScreen directly. Most tests wait
 * for the confirmed state and then end the call. Activities are driven through ActivityController
 * so each test can take down what it opened. CallSetup is made before and stopped after every
 * test.
 */
package com.bravirio.de.call;

import static com.bravirio.de.credit.Registered.settleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravirio.de.contacts.Phone;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.gui.Main;
import com.bravirio.de.gui.activities.AutomaticCallForward;
import com.bravirio.de.gui.activities.CallScreen;
import com.bravirio.de.gui.fragments.CallListFragment;
import com.bravirio.de.gui.fragments.ContactListFragment;
import com.bravirio.de.gui.fragments.activities.CallList;
import com.bravirio.de.services.SipService;
import com.bravirio.de.sip.R;
import com.bravirio.stubs.contacts.ContactsProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** One test a calling job, each through the app's own code against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {

    /**
     * Made fresh in start() and stopped in stop(), so no call, server or service state carries
     * over between tests.
     */
    private CallSetup setup;
    /**
     * The server's id of the account register() created; payments and past calls are recorded
     * against it.
     */
    private int account;

    @Before
    public void start() throws Exception {
        setup = new CallSetup();
        account = setup.register();
    }

    @After
    public void stop() {
        setup.stop();
    }

    private String text(CallScreen screen, int id) {
        // String.valueOf turns a null text into "null" instead of throwing, so a compare against
        // it just fails.
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private void waitForState(CallScreen screen, int state) throws Exception {
        // The state id is turned into its text once, then the wait compares the label with that
        // text.
        String wanted = screen.getString(state);
        settleUntil(() -> wanted.equals(text(screen, R.id.tvCallState)) ? true : null);
    }

    /** A number typed on the dial pad is called over SIP until connected; hang-up ends it and the credit is read again. */
    @Test
    public void dialpadCallConnectsAndHangsUp() throws Exception {
        // Five units of credit are paid in, so the bill shows as the server's credit falling below
        // 5.
        setup.server.recordPayment(account, 5f);
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        // Page 2 is shown, and the test then waits until the dial button exists.
        main.get().viewPager.setCurrentItem(2);
        settleUntil(() -> main.get().findViewById(R.id.fabDial));
        ((EditText) main.get().findViewById(R.id.number)).setText("493012345678");
        main.get().findViewById(R.id.fabDial).performClick();
        // settleUntil returns the intent Main started once there is one.
        Intent started = settleUntil(() -> shadowOf(main.get()).getNextStartedActivity());
        assertEquals(CallScreen.class.getName(), started.getComponent().getClassName());

        // The call screen is opened from the exact intent Main started, so the typed number
        // reaches it unchanged.
        ActivityController<CallScreen> call = setup.open(started);
        CallScreen screen = call.get();
        // The connecting label must be seen before the confirmed one, since each wait compares the
        // current label.
        waitForState(screen, R.string.call_state_connecting);
        waitForState(screen, R.string.call_state_confirmed);
        settleUntil(() -> screen.findViewById(R.id.muteButton).isShown() ? true : null);
        screen.findViewById(R.id.muteButton).performClick();
        screen.findViewById(R.id.speakerButton).performClick();
        screen.findViewById(R.id.clearCallButton).performClick();
        // Hang-up shows the disconnected state before the screen finishes.
        waitForState(screen, R.string.call_state_disconnected);
        settleUntil(() -> screen.isFinishing() ? true : null);

        float billed = setup.server.credit(account);
        // The server billed the call, so its credit is below the 5 paid in.
        assertTrue(billed < 5f);
        // The app reads the credit again after the call; the wait ends when its stored value
        // equals the server's.
        settleUntil(() -> AppPreferences.getCredit() == billed ? true : null);
        // Each activity goes through pause, stop and destroy so its teardown runs within the test.
        call.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /** A contact's number, tapped in its detail, is called with the contact's name. */
    @Test
    public void contactNumberIsCalled() throws Exception {
        ContactsProviderStub.install();
        // The contacts provider is installed before the contact is added, so the app's contact
        // list can find it.
        Phone.addContact("Anna Berger", "+493012345678", false);
        setup.server.recordPayment(account, 5f);
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
        View allow = settleUntil(() -> main.get().findViewById(R.id.btRequestPermissions));
        // The contacts page first shows a permission button; the click and Phone.allowAsked on
        // Main get past the request.
        allow.performClick();
        Phone.allowAsked(main.get());
        // Searches Main's fragments for the contact list not in favourites mode and returns it
        // once its adapter has rows; a null keeps settleUntil waiting.
        ListView contacts = settleUntil(() -> {
            for (Fragment page : main.get().getSupportFragmentManager().getFragments()) {
                if (page instanceof ContactListFragment && !((ContactListFragment) page).favoritesMode) {
                    ListView list = page.getView().findViewById(R.id.contactList);
                    return list.getAdapter() != null && list.getAdapter().getCount() > 0 ? list : null;
                }
            }
            return null;
        });
        // The adapter builds the last row's view, and its click opens the contact's detail with
        // its numbers.
        contacts.getAdapter().getView(contacts.getAdapter().getCount() - 1, null, contacts).performClick();
        ViewGroup numbers = main.get().findViewById(R.id.llPhoneNumbers);
        settleUntil(() -> numbers.getChildCount() > 0 ? true : null);
        // The first number row in the detail starts the call.
        numbers.getChildAt(0).findViewById(R.id.rlPhone).performClick();
        Intent started = settleUntil(() -> shadowOf(main.get()).getNextStartedActivity());

        ActivityController<CallScreen> call = setup.open(started);
        waitForState(call.get(), R.string.call_state_confirmed);
        // The call screen shows the contact's name, not just the number.
        assertEquals("Anna Berger", text(call.get(), R.id.tvName));
        call.get().findViewById(R.id.clearCallButton).performClick();
        settleUntil(() -> call.get().isFinishing() ? true : null);
        call.pause().stop().destroy();
        main.pause().stop().destroy();
    }

    /** The call-back button of a call in the history calls that number again. */
    @Test
    public void callBackFromHistoryIsPlaced() throws Exception {
        setup.server.recordPayment(account, 5f);
        // A past call to a number is recorded on the server, so the history has an entry to call
        // back.
        setup.server.addCall(account, "+493012345670", 125);
        ActivityController<CallList> history = Robolectric.buildActivity(CallList.class).setup();
        // The history fragment is the manager's first fragment; its adapter's groups mix section
        // headers and calls.
        CallListFragment fragment = (CallListFragment) history.get().getSupportFragmentManager().getFragments().get(0);
        ExpandableListView list = fragment.getView().findViewById(R.id.list);
        // Finds the first group that is not a section; a null while none is loaded keeps
        // settleUntil waiting.
        int row = settleUntil(() -> {
            for (int i = 0; i < fragment.adapter.getGroupCount(); i++) {
                if (!fragment.adapter.getGroup(i).isSection()) {
                    return i;
                }
            }
            return null;
        });
        // The adapter builds the group's first child view directly, and its call button is
        // clicked.
        fragment.adapter.getChildView(row, 0, true, null, list).findViewById(R.id.btnCall).performClick();
        Intent started = settleUntil(() -> shadowOf(history.get()).getNextStartedActivity());

        ActivityController<CallScreen> call = setup.open(started);
        waitForState(call.get(), R.string.call_state_confirmed);
        assertEquals("+493012345670", text(call.get(), R.id.tvNumber));
        call.get().findViewById(R.id.clearCallButton).performClick();
        settleUntil(() -> call.get().isFinishing() ? true : null);
        call.pause().stop().destroy();
        history.pause().stop().destroy();
    }

    /** Another app hands a number over with MAKE_CALL; the confirmation's OK places the call in the app. */
    @Test
    public void callHandedOverByAnotherAppIsPlaced() throws Exception {
        setup.server.recordPayment(account, 5f);
        // The number arrives as the PHONE_NUMBER extra on the custom MAKE_CALL action.
        Intent makeCall = new Intent("bravirio.intent.action.MAKE_CALL")
                .putExtra(IntentExtra.PHONE_NUMBER.toString(), "+493012345678");
        ActivityController<AutomaticCallForward> forward = Robolectric.buildActivity(AutomaticCallForward.class, makeCall).setup();
        // The confirmation card is awaited until it is visible before its OK is looked up.
        settleUntil(() -> forward.get().findViewById(R.id.cvDialog).getVisibility() == View.VISIBLE ? true : null);
        View ok = forward.get().findViewById(R.id.btnOk);
        (ok.isShown() ? ok : forward.get().findViewById(R.id.btnOkTwoLines)).performClick();
        // The OK both starts the call screen and finishes the forwarding activity.
        Intent started = settleUntil(() -> shadowOf(forward.get()).getNextStartedActivity());
        assertTrue(forward.get().isFinishing());

        ActivityController<CallScreen> call = setup.open(started);
        waitForState(call.get(), R.string.call_state_confirmed);
        assertEquals("+493012345678", text(call.get(), R.id.tvNumber));
        // Back is pressed instead of the hang-up button; the test then waits for the screen to
        // finish.
        call.get().onBackPressed();
        settleUntil(() -> call.get().isFinishing() ? true : null);
        call.pause().stop().destroy();
        forward.destroy();
    }

    /** A number handed to Main (NUMBER_TO_DIAL) opens the call screen for it. */
    @Test
    public void numberHandedToMainIsDialled() throws Exception {
        // Main is started with NUMBER_TO_DIAL, and the CallScreen intent it starts must carry the
        // same digits as EXTRA_NUMBER_OUTGOING_CALL.
        Intent toMain = new Intent(setup.app, Main.class).putExtra(IntentExtra.NUMBER_TO_DIAL.toString(), "493012345678");
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, toMain).setup();
        Intent started = settleUntil(() -> shadowOf(main.get()).getNextStartedActivity());
        assertEquals(CallScreen.class.getName(), started.getComponent().getClassName());
        assertEquals("493012345678", started.getStringExtra(IntentExtra.EXTRA_NUMBER_OUTGOING_CALL.toString()));
        main.pause().stop().destroy();
    }

    /** Mute, speaker, keypad tones and the volume keys during a call; the notification's action hangs up. */
    @Test
    public void inCallControlsAndNotificationHangUp() throws Exception {
        setup.server.recordPayment(account, 5f);
        // CallScreen is opened straight from CallSetup.callScreen, without going through Main.
        ActivityController<CallScreen> call = setup.open(CallSetup.callScreen("493012345678"));
        CallScreen screen = call.get();
        // The running SipService, whose mute, speaker and level state the buttons change.
        SipService service = setup.service.get();
        waitForState(screen, R.string.call_state_confirmed);
        settleUntil(() -> screen.findViewById(R.id.muteButton).isShown() ? true : null);

        // Mute toggles, so two clicks must bring it back to off.
        screen.findViewById(R.id.muteButton).performClick();
        assertTrue(service.isMuted());
        screen.findViewById(R.id.muteButton).performClick();
        assertFalse(service.isMuted());
        screen.findViewById(R.id.speakerButton).performClick();
        assertTrue(service.isSpeakerOn());
        // The speaker is switched on the system AudioManager too, not only in the service.
        assertTrue(setup.app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        screen.findViewById(R.id.speakerButton).performClick();
        assertFalse(service.isSpeakerOn());

        // The fab shows the keypad; pressing its 5 key adds that digit to the digits field.
        screen.findViewById(R.id.dialpadFab).performClick();
        settleUntil(() -> screen.findViewById(R.id.dialpadLayout).isShown() ? true : null);
        screen.findViewById(R.id.dialPad).findViewById(R.id.button5).performClick();
        assertEquals("5", text(screen, R.id.etDigits));

        float level = service.getRxLevel();
        screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // Volume up raises the service's receive level by exactly 1, compared with a 0.001
        // tolerance for float error.
        assertEquals(level + 1, service.getRxLevel(), 0.001f);

        // Waits for the notification posted under id 12364 while the call runs; its first action
        // is the one sent next.
        Notification shown = settleUntil(() -> shadowOf(setup.app.getSystemService(NotificationManager.class)).getNotification(12364));
        // Sending that action's PendingIntent ends the call, as the disconnected state then shows.
        shown.actions[0].actionIntent.send();
        waitForState(screen, R.string.call_state_disconnected);
        settleUntil(() -> screen.isFinishing() ? true : null);
        // The same id gives null after the call, so the notification was removed.
        assertNull(shadowOf(setup.app.getSystemService(NotificationManager.class)).getNotification(12364));
        call.pause().stop().destroy();
    }
}
