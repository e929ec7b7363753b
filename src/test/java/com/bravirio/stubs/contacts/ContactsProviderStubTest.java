package com.bravirio.stubs.contacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider answers the ContentResolver calls ContactsRepository makes, made here as it makes them. */
@RunWith(RobolectricTestRunner.class)
public class ContactsProviderStubTest {

    private ContentResolver cr;

    @Before
    public void setUp() {
        ContactsProviderStub.install();
        cr = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** createContact's batch, getAllContacts' reads, setStarred and getContactPhoto. */
    @Test
    public void savedContactIsListedStarredAndShowsItsPhoto() throws Exception {
        byte[] avatar = {1, 2, 3, 4};
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .withValue(ContactsContract.RawContacts.STARRED, 0)
                .withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
                        ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED).build());
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.DISPLAY_NAME, "Ann Lee").build());
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.GIVEN_NAME, "Ann").build());
        ops.add(data(StructuredName.CONTENT_ITEM_TYPE).withValue(StructuredName.FAMILY_NAME, "Lee").build());
        ops.add(data(Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, "+4930123456")
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        ops.add(data(Email.CONTENT_ITEM_TYPE).withValue(Email.DATA, "ann@example.org")
                .withValue(Email.TYPE, Email.TYPE_HOME).build());
        ops.add(data(Photo.CONTENT_ITEM_TYPE).withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                .withValue(Photo.PHOTO, avatar).build());
        ContentProviderResult[] results = cr.applyBatch(ContactsContract.AUTHORITY, ops);
        int rawContactId = Integer.parseInt(results[0].uri.getLastPathSegment());
        assertTrue(rawContactId > 0);

        Uri contactUri = ContactsContract.RawContacts.getContactLookupUri(cr, results[0].uri);
        Cursor c = cr.query(contactUri, new String[]{ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
        assertTrue(c.moveToFirst());
        String lookupKey = c.getString(0);
        c.close();

        // getAllContacts, pass one: every contact, its phones and its organization rows.
        c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        assertEquals(1, c.getCount());
        assertTrue(c.moveToNext());
        String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
        assertEquals("Ann Lee", c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
        assertEquals(1, Integer.parseInt(c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))));
        c.close();
        c = cr.query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + " = ?", new String[]{id}, null);
        assertTrue(c.moveToNext());
        assertEquals("+4930123456", c.getString(c.getColumnIndex(Phone.NUMBER)));
        assertFalse(c.moveToNext());
        c.close();
        c = cr.query(ContactsContract.Data.CONTENT_URI, null,
                ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
                new String[]{id, Organization.CONTENT_ITEM_TYPE}, null);
        assertFalse(c.moveToFirst());
        c.close();

        // Pass two, then setStarred through the lookup URI.
        String[] fields = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.STARRED, ContactsContract.Contacts.LOOKUP_KEY};
        c = cr.query(ContactsContract.Contacts.CONTENT_URI, fields,
                ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1", null, null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(2));
        assertEquals(lookupKey, c.getString(3));
        c.close();
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.STARRED, 1);
        Uri uri = ContactsContract.Contacts.lookupContact(cr,
                ContactsContract.Contacts.getLookupUri(Integer.parseInt(id), lookupKey));
        assertEquals(1, cr.update(uri, values, null, null));
        c = cr.query(ContactsContract.Contacts.CONTENT_URI, fields, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(2));
        c.close();

        // getContactPhoto, high-res (a file) and thumbnail (the row's blob); like BitmapFactory there, the
        // streams are read and left open (closing a file descriptor needs java.io opened to Robolectric).
        Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Integer.parseInt(id));
        assertArrayEquals(avatar, read(ContactsContract.Contacts.openContactPhotoInputStream(cr, person, true)));
        assertArrayEquals(avatar, read(ContactsContract.Contacts.openContactPhotoInputStream(cr, person)));
    }

    /** getProfile reads the own contact, which the contact list leaves out; getCallLogs reads newest first. */
    @Test
    public void profileAndCallLogAreAnsweredFromWhatWasInserted() throws Exception {
        Uri raw = cr.insert(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, new ContentValues());
        ContentValues name = new ContentValues();
        name.put(ContactsContract.Data.RAW_CONTACT_ID, ContentUris.parseId(raw));
        name.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.DISPLAY_NAME, "Me");
        cr.insert(ContactsContract.Data.CONTENT_URI, name);

        Cursor c = cr.query(ContactsContract.Profile.CONTENT_URI, new String[]{ContactsContract.Profile._ID,
                ContactsContract.Profile.DISPLAY_NAME, ContactsContract.Profile.PHOTO_URI}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("Me", c.getString(1));
        assertNull(c.getString(2));
        c.close();
        c = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        assertEquals(0, c.getCount());
        c.close();

        for (long date : new long[]{2000, 3000, 1000}) {
            ContentValues call = new ContentValues();
            call.put(CallLog.Calls.NUMBER, "+4930123456");
            call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
            call.put(CallLog.Calls.DATE, date);
            call.put(CallLog.Calls.DURATION, 60);
            cr.insert(CallLog.Calls.CONTENT_URI, call);
        }
        c = cr.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE,
                CallLog.Calls.DATE, CallLog.Calls.DURATION}, null, null, CallLog.Calls.DATE + " DESC");
        assertTrue(c.moveToFirst());
        assertEquals(3000, c.getLong(2));
        assertEquals(CallLog.Calls.OUTGOING_TYPE, c.getInt(1));
        assertEquals(3, c.getCount());
        c.close();
    }

    private static ContentProviderOperation.Builder data(String mimetype) {
        return ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, mimetype);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            out.write(b);
        }
        return out.toByteArray();
    }
}
