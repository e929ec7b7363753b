/*
 * Checks contact and messaging rules by calling the code under test directly instead of through
 * full screens. The tests cover SMS segment counting, ContactRegistry search, how
 * ContactsRepository reads a contact that also has an organization row, and how
 * ContactDetailLoadTask merges the phone's call log with the app's call list. Each test seeds its
 * own data through the Phone helpers, ContactsProviderStub or the billing singletons. Every
 * singleton a test relies on (ContactRegistry, CallHistoryCache, PurchaseHistory) is set in full
 * by that test before the code runs.
 */
package com.bravirio.de.contacts;

import static com.bravirio.de.contacts.Phone.settleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;
import android.widget.LinearLayout;

import androidx.collection.SparseArrayCompat;

import com.bravirio.billing.CallHistoryCache;
import com.bravirio.billing.ContactRegistry;
import com.bravirio.billing.PurchaseHistory;
import com.bravirio.de.database.ContactsRepository;
import com.bravirio.de.gui.tasks.ContactDetailLoadTask;
import com.bravirio.de.model.Contact;
import com.bravirio.de.model.ListItem;
import com.bravirio.de.model.PhoneNumber;
import com.bravirio.de.sip.R;
import com.bravirio.de.utils.PhoneNumberUtils;
import com.bravirio.de.utils.SmsSegmentCounter;
import com.bravirio.stubs.contacts.ContactsProviderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ContactRulesTest {

    /**
     * Builds a string of length copies of c, so messages can be sized exactly at a segment limit.
     */
    private static String text(int length, char c) {
        char[] chars = new char[length];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /** Segments: 160 GSM characters fit one SMS, parts of 153 after that; 70/67 for Unicode; € counts twice. */
    @Test
    public void smsSegmentsFollowTheEncodingLimits() {
        SmsSegmentCounter counter = new SmsSegmentCounter();
        // An empty text still counts as one segment.
        assertEquals(1, counter.countSegments("")[0]);
        // The array holds segments, characters, characters left and the size of one part. 160 'a'
        // fill one SMS with 0 left; at 161 the parts shrink to 153, so two parts hold 306 and 306
        // - 161 = 145 are left.
        assertArrayEquals(new int[]{1, 160, 0, 160}, counter.countSegments(text(160, 'a')));
        assertArrayEquals(new int[]{2, 161, 145, 153}, counter.countSegments(text(161, 'a')));
        // 306 is exactly two parts of 153; one more character needs a third.
        assertEquals(2, counter.countSegments(text(306, 'a'))[0]);
        assertEquals(3, counter.countSegments(text(307, 'a'))[0]);
        // U+0416 is outside the GSM alphabet, so the Unicode limit of 70 applies.
        assertEquals(1, counter.countSegments(text(70, '\u0416'))[0]);
        assertEquals(2, counter.countSegments(text(71, '\u0416'))[0]);
        // The euro sign is detected as the extended GSM set, not as Unicode.
        assertEquals("GSM_7BIT_EX", counter.detectEncoding("5 \u20ac"));
        // Each € counts as two characters: 80 of them make 160 and fit one SMS, while 81 make 162
        // and need two.
        assertEquals(1, counter.countSegments(text(80, '\u20ac'))[0]);
        assertEquals(2, counter.countSegments(text(81, '\u20ac'))[0]);
    }

    /** Search lists a contact once however many of its words match; a missing phone entry breaks no number search. */
    @Test
    public void searchListsAContactOnceAndSkipsAMissingPhone() {
        Phone.countryChosen();
        Contact maria = new Contact();
        maria.type = 8;
        maria.sortName = "Maria Anna Annabelle";
        PhoneNumber phone = new PhoneNumber();
        phone.rawNumber = "+493012345678";
        phone.number = PhoneNumberUtils.formatNumberDefault(phone.rawNumber);
        // The list starts with a null entry, the missing phone the number search has to step over.
        maria.phones = new ArrayList<>(Arrays.asList(null, phone));
        SparseArrayCompat<Contact> loaded = new SparseArrayCompat<>();
        // The contact is keyed by its type field, the same value the registry's array is indexed
        // by.
        loaded.put(maria.type, maria);
        ContactRegistry registry = ContactRegistry.getInstance();
        registry.replaceContacts(loaded);

        // "an" matches both "Anna" and "Annabelle", yet Maria must be listed once.
        assertEquals(Arrays.asList(maria), registry.searchContacts("an", false, false));
        assertEquals(Arrays.asList(maria), registry.searchContacts("+4930", false, false));
        // The phone search returns the PhoneNumber itself, not its contact.
        assertEquals(Arrays.asList(phone), registry.searchPhones("+4930"));
    }

    /** A contact whose organization is not its name, a person with an employer, keeps its name as first name. */
    @Test
    public void aPersonWithAnEmployerKeepsTheNameAsFirstName() throws Exception {
        ContactsProviderStub.install();
        Phone.countryChosen();
        Phone.addContact("Anna Berger", "+493012345670", false);
        Context context = RuntimeEnvironment.getApplication();
        ContentValues org = new ContentValues();
        // All data rows belong to the one contact just added, so the first row's raw contact id is
        // the one the organization row must join.
        try (Cursor c = context.getContentResolver().query(Data.CONTENT_URI, new String[]{Data.RAW_CONTACT_ID}, null, null, null)) {
            c.moveToFirst();
            org.put(Data.RAW_CONTACT_ID, c.getLong(0));
        }
        // The company name differs from the contact's name, the case in which the name must be
        // kept.
        org.put(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
        org.put(Organization.COMPANY, "Krause GmbH");
        context.getContentResolver().insert(Data.CONTENT_URI, org);

        // The display name stays in middleName instead of being replaced by the company.
        assertEquals("Anna Berger", new ContactsRepository(context).getAllContacts().get(0).middleName);
    }

    /**
     * A contact's detail lists its three newest calls, newest first, from the phone's log and the
     * app's call list together.
     */
    @Test
    public void detailListsTheThreeNewestCallsNewestFirst() throws Exception {
        ContactsProviderStub.install();
        Phone.countryChosen();
        // Milliseconds in one day.
        long day = 24L * 3600000;
        long now = System.currentTimeMillis();
        // Phone log: Anna's number four and two days ago, and another number one day ago that must
        // not show up in her detail.
        Phone.addCallLog("+493012345670", CallLog.Calls.OUTGOING_TYPE, now - 4 * day);
        Phone.addCallLog("+493012345670", CallLog.Calls.INCOMING_TYPE, now - 2 * day);
        Phone.addCallLog("+4989000000", CallLog.Calls.INCOMING_TYPE, now - day);
        LinkedHashMap<Long, ListItem> appCalls = new LinkedHashMap<>();
        // App calls for the same number five and three days ago, with ISO timestamps as titles.
        for (long ago : new long[]{5 * day, 3 * day}) {
            ListItem call = new ListItem();
            call.selectedIndex = 7;
            call.subtitle = "call";
            call.sectionName = "+493012345670";
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            call.title = iso.format(new Date(now - ago));
            appCalls.put(ago, call);
        }
        // The cache is marked loaded and not syncing, and the purchase history is emptied, so the
        // task reads only these two calls.
        CallHistoryCache.getInstance().setCalls(appCalls);
        PurchaseHistory.getInstance().setHistory(new LinkedHashMap<>());
        CallHistoryCache.getInstance().setLoaded(true);
        CallHistoryCache.getInstance().setSyncing(false);

        Contact anna = new Contact();
        anna.type = 7;
        anna.sortName = "Anna Berger";
        PhoneNumber phone = new PhoneNumber();
        phone.rawNumber = "+493012345670";
        phone.number = PhoneNumberUtils.formatNumberDefault(phone.rawNumber);
        // The detail needs a PhoneNumber whose formatted number comes from the same formatter the
        // rows are matched with.
        phone.label = "2";
        anna.phones = new ArrayList<>(Arrays.asList(phone));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        LinearLayout calls = new LinearLayout(activity), phones = new LinearLayout(activity), log = new LinearLayout(activity);
        // The task fills the three layouts it is given; 0xFF000000 is the colour int it receives,
        // opaque black.
        new ContactDetailLoadTask(activity, anna, new Handler(Looper.getMainLooper()), calls, phones, log, 0xFF000000, null)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Waits until the phone rows are in place before reading the call rows.
        settleUntil(() -> phones.getChildCount() > 0);

        SimpleDateFormat shown = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        ArrayList<String> expected = new ArrayList<>();
        // Merged newest first, Anna's calls are 2, 3, 4 and 5 days old; only the first three
        // count, and the one-day call belongs to another number.
        for (long ago : new long[]{2 * day, 3 * day, 4 * day}) {
            expected.add(shown.format(new Date(now - ago)));
        }
        assertEquals(expected, Phone.texts(calls, R.id.tvDate));
    }
}
