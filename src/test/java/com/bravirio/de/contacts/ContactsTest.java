/*
 * Runs the contact screens end to end in Robolectric with native graphics. Before seeds seven
 * contacts into ContactsProviderStub. Each test then opens Main through mainWithContacts, which
 * grants contacts access and waits for the list, and drives the list, search, detail, favourites,
 * the add-contact form or the More tab. It checks either the views or the rows stored in the
 * provider. The helpers page, list and rows find the ContactListFragment of the chosen tab and
 * read its adapter, and every controller a test starts is collected so After can close it.
 */
package com.bravirio.de.contacts;

import static com.bravirio.de.contacts.Phone.addContact;
import static com.bravirio.de.contacts.Phone.allowAsked;
import static com.bravirio.de.contacts.Phone.settleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.Color;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.bravirio.billing.CallHistoryCache;
import com.bravirio.billing.ContactRegistry;
import com.bravirio.de.database.ContactsRepository;
import com.bravirio.de.database.SmsStore;
import com.bravirio.de.model.Section;
import com.bravirio.de.utils.PhoneNumberUtils;
import com.bravirio.stubs.api.ApiServer;
import com.bravirio.de.gui.Main;
import com.bravirio.de.gui.fragments.ContactListFragment;
import com.bravirio.de.gui.fragments.activities.AddContact;
import com.bravirio.de.gui.fragments.views.ContactFormView;
import com.bravirio.de.model.Contact;
import com.bravirio.de.sip.R;
import com.bravirio.de.widgets.MaterialEditText;
import com.bravirio.stubs.contacts.ContactsProviderStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest {

    /**
     * Seven names whose initials run from A to G, one per section letter.
     */
    private static final String[] NAMES = {"Anna Berger", "Bernd Krause", "Chris Martin", "Dora Weiss",
            "Emil Vogt", "Frida Lang", "Gregor Sand"};

    /** Screens a test opened; closed after it, so their fragments leave the shared event bus. */
    private final ArrayList<ActivityController<?>> started = new ArrayList<>();

    @After
    public void closeScreens() {
        for (ActivityController<?> controller : started) {
            // Each screen goes through pause, stop and destroy in lifecycle order.
            controller.pause().stop().destroy();
        }
    }

    @Before
    public void phoneWithContacts() throws Exception {
        // The provider is installed first, so addContact writes into it.
        ContactsProviderStub.install();
        for (int i = 0; i < NAMES.length; i++) {
            // The index becomes the last digit, so Anna Berger gets +493012345670, the number
            // later tests call and message.
            addContact(NAMES[i], "+49301234567" + i, false);
        }
        Phone.countryChosen();
        // The app keeps its settings in static fields too: an earlier test's registration is undone.
        com.bravirio.de.core.AppPreferences.setRegistered(RuntimeEnvironment.getApplication(), false);
        // Every test here runs as an unregistered user with registration skipped.
        com.bravirio.de.core.AppPreferences.setSkipRegistration(RuntimeEnvironment.getApplication(), true);
    }

    /** Main with the contacts read after the user allowed access on the contacts tab. */
    private Main mainWithContacts() throws Exception {
        // Recorded in started so closeScreens destroys it after the test.
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        started.add(controller);
        Main main = controller.get();
        // The permission button appears only once the contacts tab has its view; clicking it and
        // allowing the request makes the app read the contacts.
        settleUntil(() -> main.findViewById(R.id.btRequestPermissions));
        main.findViewById(R.id.btRequestPermissions).performClick();
        allowAsked(main);
        settleUntil(() -> list(main, false).getAdapter().getCount() > 0);
        return main;
    }

    /**
     * Both tabs use ContactListFragment; the favoritesMode flag tells them apart. A missing page
     * fails the test.
     */
    private static ContactListFragment page(Main main, boolean favourites) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ContactListFragment && ((ContactListFragment) f).favoritesMode == favourites) {
                return (ContactListFragment) f;
            }
        }
        throw new AssertionError("no page");
    }

    private static ListView list(Main main, boolean favourites) {
        return page(main, favourites).getView().findViewById(R.id.contactList);
    }

    /**
     * Section headers are Contact entries with type -1 and are shown as "[searchKey]", so a
     * sectioned list reads "[A]", "Anna Berger", and so on.
     */
    private static ArrayList<String> rows(ListView list) {
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Contact c = (Contact) list.getAdapter().getItem(i);
            rows.add(c.type == -1 ? "[" + c.searchKey + "]" : c.sortName);
        }
        return rows;
    }

    /**
     * The position counts header rows too, which is why rows() is used to find it; the row view is
     * built through the adapter and clicked.
     */
    private static void openDetail(Main main, String name) {
        ListView list = list(main, false);
        int position = rows(list).indexOf(name);
        list.getAdapter().getView(position, null, list).performClick();
    }

    /** The contacts tab lists the phone's contacts in letter sections; search narrows the list. */
    @Test
    public void contactsTabListsInSectionsAndSearchNarrows() throws Exception {
        Main main = mainWithContacts();
        ListView list = list(main, false);
        assertEquals("[A]", rows(list).get(0));
        assertEquals("Anna Berger", rows(list).get(1));
        // The adapter is cast to SectionIndexer, one section per initial of the seeded names.
        assertArrayEquals(new String[]{"A", "B", "C", "D", "E", "F", "G"}, ((ContactListAdapterSections) () -> list).sections());

        MaterialEditText search = main.findViewById(R.id.etSearch);
        search.setText("kra");
        // "kra" matches only Bernd Krause, and the narrowed list carries no header row.
        assertEquals("[Bernd Krause]", rows(list).toString());
        search.setText("zzz");
        assertEquals(0, list.getAdapter().getCount());
    }

    /**
     * A lambda target that lets the test reach the adapter's sections from a ListView.
     */
    private interface ContactListAdapterSections {
        ListView list();

        default Object[] sections() {
            return ((android.widget.SectionIndexer) list().getAdapter()).getSections();
        }
    }

    /** The star on a contact's detail marks it starred in the phone and lists it on the favourites tab. */
    @Test
    public void starOnDetailPutsContactOnFavourites() throws Exception {
        Main main = mainWithContacts();
        openDetail(main, "Dora Weiss");
        // The detail's phone list is filled first, so the star is pressed on a loaded detail.
        settleUntil(() -> ((android.view.ViewGroup) main.findViewById(R.id.llPhoneNumbers)).getChildCount() > 0);
        main.findViewById(R.id.favorite).performClick();
        settleUntil(() -> list(main, true).getAdapter().getCount() > 0);

        assertEquals("[Dora Weiss]", rows(list(main, true)).toString());
        // The star must also be stored in the provider, not only shown on the favourites tab.
        try (Cursor c = main.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, ContactsContract.Contacts.STARRED + " = 1", null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Dora Weiss", c.getString(0));
        }
    }

    /** The dialpad's number goes to the add-contact form; saving it lists the new contact. */
    @Test
    public void addContactFromDialpadNumberAppearsInList() throws Exception {
        Main main = mainWithContacts();
        ((EditText) main.findViewById(R.id.number)).setText("01701234567");
        main.findViewById(R.id.btnAddContact).performClick();
        // The intent the add button started is used to build the form, so the number arrives
        // through its extras.
        Intent form = shadowOf(main).getNextStartedActivity();
        ActivityController<AddContact> addController = Robolectric.buildActivity(AddContact.class, form).setup();
        AddContact add = addController.get();
        // The form first shows a dialog that is confirmed with OK; its permission request is
        // granted afterwards.
        settleUntil(() -> ShadowDialog.getLatestDialog()).findViewById(R.id.btOk).performClick();
        settleUntil(() -> shadowOf(add).getLastRequestedPermission());
        allowAsked(add);
        assertEquals("01701234567", ((MaterialEditText) add.findViewById(R.id.etPhoneNumber)).getText().toString());
        ((MaterialEditText) add.findViewById(R.id.etName)).setText("Hanna Ost");
        // Leaving the form with back is what saves the new contact here.
        add.onBackPressed();
        settleUntil(() -> add.isFinishing());

        settleUntil(() -> rows(list(main, false)).contains("Hanna Ost"));
        // The provider must hold the number under the new name.
        try (Cursor c = main.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?",
                new String[]{"01701234567"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Hanna Ost", c.getString(0));
        }
    }

    /** A saved contact gets one name row, holding its given and its family name. */
    @Test
    public void savedContactHasOneNameRow() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The returned contact's type field is used as the raw contact id in the query below.
        Contact saved = new ContactsRepository(context).createContact(context, "Hanna Ost", "Hanna", "Ost",
                "01701234567", ContactFormView.PhoneType.Mobile, null, null, false, null);
        try (Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME},
                ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{String.valueOf(saved.type), ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE}, null)) {
            // Exactly one name row, holding both the given name and the family name.
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("Hanna", c.getString(0));
            assertEquals("Ost", c.getString(1));
        }
    }

    /** A contact's detail shows its number, its last calls (phone log and the app's calls) and its SMS. */
    @Test
    public void contactDetailShowsNumbersCallsAndMessages() throws Exception {
        ApiServer server = Phone.server();
        try {
            // The account gets one server-side call to Anna's number besides the phone-log call an
            // hour ago.
            int account = Phone.registered(server, "detail@example.org", "1703334455");
            server.addCall(account, "+493012345670", 65);
            Phone.addCallLog("+493012345670", CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis() - 3600000);
            // The SMS is stored as a Section: the raw number as title, the formatted one as
            // description and the message text in sectionName.
            Section sms = new Section();
            sms.title = "+493012345670";
            sms.description = PhoneNumberUtils.formatNumberDefault("+493012345670");
            sms.sectionName = "See you at eight";
            sms.createdAt = System.currentTimeMillis() - 7200000;
            SmsStore.insertSms(RuntimeEnvironment.getApplication(), sms);

            Main main = mainWithContacts();
            // The app's calls must be loaded before the detail opens, or the server call would be
            // missing from it.
            settleUntil(() -> CallHistoryCache.getInstance().isLoaded());
            openDetail(main, "Anna Berger");
            settleUntil(() -> ((ViewGroup) main.findViewById(R.id.llPhoneNumbers)).getChildCount() > 0);

            assertEquals("[+493012345670]", Phone.texts(main.findViewById(R.id.llPhoneNumbers), R.id.tvNumber).toString());
            View log = main.findViewById(R.id.llLogContainer);
            assertEquals("[See you at eight]", Phone.texts(log, R.id.tvMessage).toString());
            // The log shows two rows with a number, matching the two calls seeded.
            assertEquals(2, Phone.texts(log, R.id.tvNumber).size());
        } finally {
            server.stop();
        }
    }

    /** For a registered user the More tab's header shows the e-mail and the phone owner's own photo. */
    @Test
    public void moreTabHeaderShowsOwnProfile() throws Exception {
        // Max Muster has no number and the last flag set; this is the contact whose photo the
        // header is expected to show.
        addContact("Max Muster", null, true);
        ApiServer server = Phone.server();
        try {
            Phone.registered(server, "own@example.org", "1704445566");
            com.bravirio.de.core.AppPreferences.setEmail(RuntimeEnvironment.getApplication(), "own@example.org");
            Main main = mainWithContacts();
            // Page 4 is the More tab.
            main.viewPager.setCurrentItem(4);
            ImageView own = settleUntil(() -> main.findViewById(R.id.ownImage));
            assertEquals("[own@example.org]", Phone.texts(main.findViewById(R.id.ownEmail).getRootView(), R.id.ownEmail).toString());
            // The photo replaces the placeholder once the image loader has it.
            settleUntil(() -> {
                if (!(own.getDrawable() instanceof BitmapDrawable)) {
                    return false;
                }
                Bitmap shown = ((BitmapDrawable) own.getDrawable()).getBitmap();
                int photo = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
                return Math.abs(Color.red(photo) - 0x3F) < 9 && Math.abs(Color.green(photo) - 0x7F) < 9
                        && Math.abs(Color.blue(photo) - 0xBF) < 9;
            });
        } finally {
            // The server is stopped even when an assertion fails, so the next test can start its
            // own.
            server.stop();
        }
    }
}
