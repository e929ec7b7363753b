/*
 * Stands in for the phone's own contacts and call log providers (authorities "com.android.contacts"
 * and "call_log"), which Robolectric, the host here, does not have. It keeps raw contacts, their data
 * rows (names, phones, e-mails, organizations, photos), the contacts they aggregate into, the user's
 * profile and the call log in SQLite and answers from what was inserted, for the URIs and columns the
 * app's contacts code uses. A run or test registers it with install().
 */
package com.bravirio.stubs.contacts;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.text.TextUtils;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ContactsProviderStub extends ContentProvider {

    private static final int CONTACTS = 1;
    private static final int CONTACTS_ID = 2;
    private static final int CONTACTS_ID_PHOTO = 3;
    private static final int CONTACTS_ID_DISPLAY_PHOTO = 4;
    private static final int CONTACTS_LOOKUP = 5;
    private static final int CONTACTS_LOOKUP_ID = 6;
    private static final int RAW_CONTACTS = 7;
    private static final int RAW_CONTACTS_ID_DATA = 8;
    private static final int DATA = 9;
    private static final int PHONES = 10;
    private static final int PROFILE = 11;
    private static final int PROFILE_RAW_CONTACTS = 12;
    private static final int CALLS = 13;
    private static final int CONTACTS_ID_PHOTO_PHOTO = 14;
    private static final int CONTACTS_ID_PHOTO_DISPLAY_PHOTO = 15;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACTS_ID);
        MATCHER.addURI(a, "contacts/#/photo", CONTACTS_ID_PHOTO);
        MATCHER.addURI(a, "contacts/#/display_photo", CONTACTS_ID_DISPLAY_PHOTO);
        // A photo URI taken as the contact URI (the image loader opens contacts/#/photo that way).
        MATCHER.addURI(a, "contacts/#/photo/photo", CONTACTS_ID_PHOTO_PHOTO);
        MATCHER.addURI(a, "contacts/#/photo/display_photo", CONTACTS_ID_PHOTO_DISPLAY_PHOTO);
        MATCHER.addURI(a, "contacts/lookup/*", CONTACTS_LOOKUP);
        MATCHER.addURI(a, "contacts/lookup/*/#", CONTACTS_LOOKUP_ID);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "raw_contacts/#/data", RAW_CONTACTS_ID_DATA);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "profile", PROFILE);
        MATCHER.addURI(a, "profile/raw_contacts", PROFILE_RAW_CONTACTS);
        MATCHER.addURI(CallLog.AUTHORITY, "calls", CALLS);
    }

    // Data rows joined with their raw contact and contact, as the Data and Phone URIs answer them.
    private static final String VIEW_DATA = "CREATE VIEW view_data AS SELECT data._id AS _id,"
            + " data.raw_contact_id AS raw_contact_id, raw_contacts.contact_id AS contact_id,"
            + " data.mimetype AS mimetype, data.is_primary AS is_primary, data.is_super_primary AS is_super_primary,"
            + " data.data1 AS data1, data.data2 AS data2, data.data3 AS data3, data.data4 AS data4,"
            + " data.data5 AS data5, data.data6 AS data6, data.data7 AS data7, data.data8 AS data8,"
            + " data.data9 AS data9, data.data10 AS data10, data.data11 AS data11, data.data12 AS data12,"
            + " data.data13 AS data13, data.data14 AS data14, data.data15 AS data15,"
            + " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type,"
            + " contacts.display_name AS display_name, contacts.starred AS starred, contacts.lookup AS lookup,"
            + " contacts.has_phone_number AS has_phone_number, contacts.photo_id AS photo_id,"
            + " contacts.photo_uri AS photo_uri, contacts.photo_thumb_uri AS photo_thumb_uri,"
            + " contacts.is_user_profile AS is_user_profile"
            + " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
            + " JOIN contacts ON raw_contacts.contact_id = contacts._id";

    private SQLiteOpenHelper helper;

    /** Registers a new provider for both authorities with Robolectric, as the phone's would be there. */
    public static ContactsProviderStub install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = ContactsContract.AUTHORITY + ";" + CallLog.AUTHORITY;
        return Robolectric.buildContentProvider(ContactsProviderStub.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts-provider-stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Only these columns exist, so a projection, selection or sort naming any other
                // contract column fails in SQLite, whereas the real provider answers many more
                // columns.
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                        + " starred INTEGER NOT NULL DEFAULT 0, lookup TEXT, has_phone_number INTEGER NOT NULL DEFAULT 0,"
                        + " photo_id INTEGER, photo_uri TEXT, photo_thumb_uri TEXT,"
                        + " is_user_profile INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_name TEXT, account_type TEXT, starred INTEGER NOT NULL DEFAULT 0,"
                        + " aggregation_mode INTEGER NOT NULL DEFAULT 0, deleted INTEGER NOT NULL DEFAULT 0,"
                        + " raw_contact_is_user_profile INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                        + " is_super_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT,"
                        + " data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT,"
                        + " data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)");
                db.execSQL(VIEW_DATA);
                db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                        + " duration INTEGER, type INTEGER, new INTEGER, name TEXT, numbertype INTEGER,"
                        + " numberlabel TEXT, is_read INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return select("contacts", projection, "is_user_profile = 0", null, selection, selectionArgs, sortOrder);
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
                return select("contacts", projection, "_id = ?", ids(contactIdOf(uri)), selection, selectionArgs,
                        sortOrder);
            case CONTACTS_ID_PHOTO:
            case CONTACTS_ID_PHOTO_PHOTO:
                return select("view_data", projection, "_id = (SELECT photo_id FROM contacts WHERE _id = ?)",
                        new String[]{uri.getPathSegments().get(1)}, selection, selectionArgs, sortOrder);
            case RAW_CONTACTS_ID_DATA:
                return select("view_data", projection, "raw_contact_id = ?", new String[]{uri.getPathSegments().get(1)},
                        selection, selectionArgs, sortOrder);
            case DATA:
                return select("view_data", projection, "is_user_profile = 0", null, selection, selectionArgs,
                        sortOrder);
            case PHONES:
                return select("view_data", projection, "is_user_profile = 0 AND mimetype = ?",
                        new String[]{Phone.CONTENT_ITEM_TYPE}, selection, selectionArgs, sortOrder);
            case PROFILE:
                return select("contacts", projection, "is_user_profile = 1", null, selection, selectionArgs, sortOrder);
            case CALLS:
                return select("calls", projection, null, null, selection, selectionArgs,
                        sortOrder != null ? sortOrder : CallLog.Calls.DEFAULT_SORT_ORDER);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
            case PROFILE_RAW_CONTACTS: {
                ContentValues row = new ContentValues(values);
                boolean profile = MATCHER.match(uri) == PROFILE_RAW_CONTACTS;
                row.put("raw_contact_is_user_profile", profile ? 1 : 0);
                long rawContactId = db.insertOrThrow("raw_contacts", null, row);
                // Each raw contact is aggregated into a contact of its own.
                ContentValues contact = new ContentValues();
                contact.put("is_user_profile", profile ? 1 : 0);
                ContentValues link = new ContentValues();
                // The real provider's aggregator merges raw contacts it finds to match, for
                // example by name or phone, into one contact; here a new raw contact is never
                // joined to an existing contact, so a contact here never has more than one raw
                // contact.
                link.put("contact_id", db.insertOrThrow("contacts", null, contact));
                db.update("raw_contacts", link, "_id = ?", ids(rawContactId));
                aggregate(db, rawContactId);
                return ContentUris.withAppendedId(profile ? ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI
                        : ContactsContract.RawContacts.CONTENT_URI, rawContactId);
            }
            case DATA: {
                long dataId = db.insertOrThrow("data", null, values);
                aggregate(db, values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, dataId);
            }
            case CALLS:
                return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, db.insertOrThrow("calls", null, values));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Only contact URIs are handled and the selection is ignored, giving 1 whenever the contact
     * has a raw contact; the real provider also updates raw contacts, data rows and call log
     * entries.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (MATCHER.match(uri)) {
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID: {
                // A contact's options (STARRED) are kept on its raw contacts and aggregated again.
                SQLiteDatabase db = helper.getWritableDatabase();
                long contactId = contactIdOf(uri);
                Cursor raw = db.query("raw_contacts", new String[]{"_id"}, "contact_id = ?", ids(contactId),
                        null, null, null);
                try {
                    if (!raw.moveToFirst()) {
                        return 0;
                    }
                    db.update("raw_contacts", values, "contact_id = ?", ids(contactId));
                    aggregate(db, raw.getLong(0));
                    return 1;
                } finally {
                    raw.close();
                }
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Every delete throws, whereas the real provider deletes contacts, raw contacts, data rows
        // and calls.
        throw new UnsupportedOperationException("Unknown URI " + uri);
    }

    @Override
    public String getType(Uri uri) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return ContactsContract.Contacts.CONTENT_TYPE;
            case CONTACTS_ID:
            case CONTACTS_LOOKUP:
            case CONTACTS_LOOKUP_ID:
            case PROFILE:
                return ContactsContract.Contacts.CONTENT_ITEM_TYPE;
            case CONTACTS_ID_PHOTO:
            case CONTACTS_ID_DISPLAY_PHOTO:
            case CONTACTS_ID_PHOTO_PHOTO:
            case CONTACTS_ID_PHOTO_DISPLAY_PHOTO:
                return "image/jpeg";
            case RAW_CONTACTS:
            case PROFILE_RAW_CONTACTS:
                return ContactsContract.RawContacts.CONTENT_TYPE;
            case RAW_CONTACTS_ID_DATA:
            case DATA:
                return ContactsContract.Data.CONTENT_TYPE;
            case PHONES:
                return Phone.CONTENT_TYPE;
            case CALLS:
                return CallLog.Calls.CONTENT_TYPE;
            default:
                return null;
        }
    }

    /** The photo of contacts/#/photo and contacts/#/display_photo (also below a photo URI): the photo row's blob. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored and the descriptor is always read-only, and display_photo serves the
        // same data15 thumbnail blob as photo; the real provider lets display_photo be opened for
        // writing to set a photo and serves a full-size image kept apart from the thumbnail.
        int match = MATCHER.match(uri);
        if (match != CONTACTS_ID_PHOTO && match != CONTACTS_ID_DISPLAY_PHOTO && match != CONTACTS_ID_PHOTO_PHOTO
                && match != CONTACTS_ID_PHOTO_DISPLAY_PHOTO) {
            throw new FileNotFoundException("No files supported for " + uri);
        }
        Cursor c = helper.getReadableDatabase().rawQuery(
                "SELECT data._id, data15 FROM contacts JOIN data ON data._id = contacts.photo_id WHERE contacts._id = ?",
                new String[]{uri.getPathSegments().get(1)});
        try {
            if (!c.moveToFirst() || c.isNull(1)) {
                throw new FileNotFoundException("No photo for " + uri);
            }
            File file = new File(getContext().getCacheDir(), "contact-photo-" + c.getLong(0));
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(c.getBlob(1));
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } finally {
            c.close();
        }
    }

    /** The batch is applied in one transaction; back references are resolved by the operations. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    private Cursor select(String table, String[] projection, String fixed, String[] fixedArgs,
                          String selection, String[] selectionArgs, String sortOrder) {
        String where = fixed;
        if (!TextUtils.isEmpty(selection)) {
            where = fixed == null ? selection : "(" + fixed + ") AND (" + selection + ")";
        }
        String[] args = fixedArgs;
        if (selectionArgs != null && selectionArgs.length > 0) {
            int n = fixedArgs == null ? 0 : fixedArgs.length;
            args = new String[n + selectionArgs.length];
            if (n > 0) {
                System.arraycopy(fixedArgs, 0, args, 0, n);
            }
            System.arraycopy(selectionArgs, 0, args, n, selectionArgs.length);
        }
        return helper.getReadableDatabase().query(table, projection, where, args, null, null, sortOrder);
    }

    /**
     * The contact a contacts/#, contacts/lookup/KEY or contacts/lookup/KEY/# URI names, or -1. A lookup
     * URI whose id no longer carries its key falls back to the key.
     */
    private long contactIdOf(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == CONTACTS_ID) {
            return ContentUris.parseId(uri);
        }
        String key = uri.getPathSegments().get(2);
        SQLiteDatabase db = helper.getReadableDatabase();
        if (match == CONTACTS_LOOKUP_ID) {
            Cursor c = db.query("contacts", new String[]{"_id"}, "_id = ? AND lookup = ?",
                    new String[]{uri.getLastPathSegment(), key}, null, null, null);
            try {
                if (c.moveToFirst()) {
                    return c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        Cursor c = db.query("contacts", new String[]{"_id"}, "lookup = ?", new String[]{key}, null, null, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            c.close();
        }
    }

    /**
     * Recomputes the contact a raw contact belongs to from all its raw contacts: display name (structured
     * name, else organization, phone, e-mail), has_phone_number, starred, lookup key and photo.
     */
    private void aggregate(SQLiteDatabase db, long rawContactId) {
        long contactId;
        Cursor c = db.query("raw_contacts", new String[]{"contact_id"}, "_id = ?", ids(rawContactId),
                null, null, null);
        try {
            if (!c.moveToFirst()) {
                return;
            }
            contactId = c.getLong(0);
        } finally {
            c.close();
        }

        StringBuilder lookup = new StringBuilder();
        int starred = 0;
        c = db.query("raw_contacts", new String[]{"_id", "starred"}, "contact_id = ?", ids(contactId),
                null, null, "_id");
        try {
            while (c.moveToNext()) {
                lookup.append(lookup.length() > 0 ? "." : "").append("0r").append(c.getLong(0));
                starred = Math.max(starred, c.getInt(1));
            }
        } finally {
            c.close();
        }

        String name = null, org = null, phone = null, email = null;
        Long photoId = null;
        boolean superPrimaryPhoto = false;
        c = db.query("view_data", new String[]{"_id", "mimetype", "data1", "data2", "data3", "is_super_primary"},
                "contact_id = ?", ids(contactId), null, null, "_id");
        try {
            while (c.moveToNext()) {
                String mimetype = c.getString(1);
                String data1 = c.getString(2);
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) && name == null) {
                    name = !TextUtils.isEmpty(data1) ? data1 : joinNonEmpty(c.getString(3), c.getString(4));
                } else if (Organization.CONTENT_ITEM_TYPE.equals(mimetype) && org == null) {
                    org = TextUtils.isEmpty(data1) ? null : data1;
                } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype) && phone == null) {
                    phone = TextUtils.isEmpty(data1) ? null : data1;
                } else if (Email.CONTENT_ITEM_TYPE.equals(mimetype) && email == null) {
                    email = TextUtils.isEmpty(data1) ? null : data1;
                } else if (Photo.CONTENT_ITEM_TYPE.equals(mimetype) && !superPrimaryPhoto) {
                    photoId = c.getLong(0);
                    superPrimaryPhoto = c.getInt(5) != 0;
                }
            }
        } finally {
            c.close();
        }

        ContentValues values = new ContentValues();
        values.put("display_name", name != null ? name : org != null ? org : phone != null ? phone : email);
        values.put("has_phone_number", phone != null ? 1 : 0);
        values.put("starred", starred);
        values.put("lookup", lookup.toString());
        values.put("photo_id", photoId);
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        values.put("photo_uri", photoId == null ? null
                : Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO).toString());
        values.put("photo_thumb_uri", photoId == null ? null
                : Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY).toString());
        db.update("contacts", values, "_id = ?", ids(contactId));
    }

    private static String joinNonEmpty(String given, String family) {
        String joined = ((given != null ? given : "") + " " + (family != null ? family : "")).trim();
        return joined.isEmpty() ? null : joined;
    }

    private static String[] ids(long id) {
        return new String[]{String.valueOf(id)};
    }
}
