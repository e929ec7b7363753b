/*
 * Robolectric tests of the call list screen against the stub API server. Setup registers an
 * account, and each test adds calls on the server, opens CallList through open() and waits with
 * settleUntil until the list fragment's adapter shows them. open() records each controller in
 * started so that stop() can tear the screens down before the server stops and the registered flag
 * is cleared. calls() turns the adapter's groups into the numbers of the call rows, so the tests
 * compare counts rather than views.
 */
package com.bravirio.de.history;

import static com.bravirio.de.contacts.Phone.settleUntil;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.bravirio.de.contacts.Phone;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.gui.fragments.CallListFragment;
import com.bravirio.de.gui.fragments.activities.CallList;
import com.bravirio.de.model.ListItem;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CallHistoryTest {

    private ApiServer server;
    private int account;

    @Before
    public void registeredUser() throws Exception {
        ContactsProviderStub.install();
        Phone.countryChosen();
        server = Phone.server();
        account = Phone.registered(server, "calls@example.org", "1701112233");
    }

    /** Screens a test opened; closed after it, so their fragments leave the shared event bus. */
    private final ArrayList<ActivityController<?>> started = new ArrayList<>();

    private <T extends android.app.Activity> T open(Class<T> screen) {
        // setup() runs the activity through create, start and resume, so its fragment and views
        // exist when the activity is returned.
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        started.add(controller);
        return controller.get();
    }

    @After
    public void stop() {
        for (ActivityController<?> controller : started) {
            // Each screen is paused, stopped and destroyed in that order, before the server it
            // talks to is stopped.
            controller.pause().stop().destroy();
        }
        server.stop();
        AppPreferences.setRegistered(RuntimeEnvironment.getApplication(), false);
    }

    /** The numbers of the call rows the list shows, newest first. */
    private static ArrayList<String> calls(CallListFragment list) {
        ArrayList<String> numbers = new ArrayList<>();
        // The adapter's groups mix section headers with call rows, and only rows that are not
        // sections are counted.
        for (int i = 0; i < list.adapter.getGroupCount(); i++) {
            ListItem item = list.adapter.getGroup(i);
            if (!item.isSection()) {
                // A row's number is its tag when the tag is set and non-empty; otherwise it is the
                // sectionName. For example, a tag of "" falls back to sectionName.
                numbers.add(item.tag != null && !item.tag.isEmpty() ? item.tag : item.sectionName);
            }
        }
        return numbers;
    }

    /** The calls the API recorded are listed; refresh brings a new one; the selected ones are deleted. */
    @Test
    public void callHistoryListsRefreshesAndDeletes() throws Exception {
        server.addCall(account, "+493012345670", 125);
        server.addCall(account, "+4315123456", 30);
        CallList screen = open(CallList.class);
        // The first fragment of the screen is taken as the call list, and the cast fails if some
        // other fragment comes first.
        CallListFragment list = (CallListFragment) screen.getSupportFragmentManager().getFragments().get(0);
        // The two added calls must show before the third is added, so the later count of three can
        // only come from the menu action and not from the first load.
        settleUntil(() -> calls(list).size() == 2);

        server.addCall(account, "+4989123456", 60);
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        // The menu is built by the screen itself, and selecting the item with id 16 must bring the
        // third call into the list.
        screen.onOptionsItemSelected(menu.findItem(16));
        settleUntil(() -> calls(list).size() == 3);

        // After the item with id 8 is selected, the select-all and delete views are tapped in that
        // order. The OK button of the latest dialog then confirms, and the list must become empty.
        screen.onOptionsItemSelected(menu.findItem(8));
        list.getView().findViewById(R.id.ivActionModeAll).performClick();
        list.getView().findViewById(R.id.ivActionDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        settleUntil(() -> calls(list).isEmpty());
    }

    /** A refresh that brings calls to the empty list shows them in place of the empty layout. */
    @Test
    public void refreshBringsCallsIntoTheEmptyList() throws Exception {
        CallList screen = open(CallList.class);
        CallListFragment list = (CallListFragment) screen.getSupportFragmentManager().getFragments().get(0);
        // The empty layout is looked up once; the wait for VISIBLE covers the list loading after
        // setup.
        View empty = list.getView().findViewById(R.id.emptyCalllist);
        settleUntil(() -> empty.getVisibility() == View.VISIBLE);

        server.addCall(account, "+4989123456", 60);
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(16));
        settleUntil(() -> calls(list).size() == 1);
        // Once the call row is there, the empty layout must be GONE and the list container
        // VISIBLE.
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getView().findViewById(R.id.rlListContainer).getVisibility());
    }
}
