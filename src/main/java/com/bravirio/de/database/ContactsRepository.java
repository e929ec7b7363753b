/*
 * Wraps the device ContentResolver to create and star contacts, list contacts and phone numbers,
 * match call-log entries and numbers to contacts, and read the user profile and contact photos.
 * Provider values are carried in reused Contact, PhoneNumber and RecordInfo fields: for example
 * Contact.type holds a contact or raw contact id and Contact.label a lookup key, and setStarred
 * reads both back. Numbers from contacts and the call log are passed through
 * PhoneNumberUtils.formatNumberDefault so they can be compared as plain strings. Only
 * getPhoneEntries writes the shared addedIds list. Most failures are printed and turn into an
 * empty list or null rather than an exception.
 */
package com.bravirio.de.database;

import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.gui.fragments.views.ContactFormView;
import com.bravirio.de.model.Contact;
import com.bravirio.de.model.PhoneNumber;
import com.bravirio.de.model.RecordInfo;
import com.bravirio.de.utils.PhoneNumberUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Reads and writes contacts, phone numbers and call log entries through
 * the device's content providers.
 */
public class ContactsRepository {

    /**
     * Kept for the CountryDao and ContactStore lookups in getPhoneEntries and getContactByNumber.
     */
    private Context context;
    /**
     * Taken once in the constructor; every query below goes through it, while the batch insert in
     * createContact uses the resolver of its own context argument.
     */
    private ContentResolver cr;

    // Formatted numbers of the valid entries collected by getPhoneEntries()
    private final ArrayList<String> addedIds;

    /**
     * Both fields come from the same context, so the repository is tied to that context's
     * lifetime.
     */
    public ContactsRepository(Context context) {
        this.cr = context.getContentResolver();
        this.context = context;
        // Created once per repository and never cleared here, so repeated getPhoneEntries calls on
        // one instance keep appending to it.
        addedIds = new ArrayList<>();
    }

    /**
     * Creates a new contact in the device contacts database.
     *
     * @param displayName   the display name of the contact
     * @param firstName     the first name of the contact
     * @param lastName      the last name of the contact
     * @param number        the phone number (raw)
     * @param numberType    the type of phone number
     * @param email         the email address (may be null/empty)
     * @param emailType     the type of email
     * @param starred       whether the contact is a favourite
     * @param avatarData    byte array of the avatar image (may be null for no avatar)
     * @return the created {@link Contact}, or {@code null} on failure
     */
    public Contact createContact(Context context, String displayName, String firstName, String lastName,
                                 String number, ContactFormView.PhoneType numberType,
                                 String email, ContactFormView.EmailType emailType,
                                 boolean starred, byte[] avatarData) {
        // The order of operations matters: the data rows below back-reference index 0, the raw
        // contact insert, to get their RAW_CONTACT_ID.
        ArrayList<android.content.ContentProviderOperation> operations =
                new ArrayList<android.content.ContentProviderOperation>();

        // Add a new raw contact entry and get its position for back references.
        int rawContactInsertIndex = operations.size();
        // Null account type and name make this a local device contact; aggregation is disabled so
        // the provider does not merge it with an existing contact that has the same name. STARRED
        // is stored as 1 or 0.
        operations.add(
                android.content.ContentProviderOperation
                        .newInsert(ContactsContract.RawContacts.CONTENT_URI)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                        .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                        .withValue(ContactsContract.RawContacts.STARRED, starred ? 1 : 0)
                        .withValue(ContactsContract.RawContacts.AGGREGATION_MODE,
                                ContactsContract.RawContacts.AGGREGATION_MODE_DISABLED)
                        .build());

        // Display name
        operations.add(
                android.content.ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                        // First name
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                        // Last name
                        .withValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                        .build());

        // Phone
        operations.add(
                android.content.ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI)
                        .withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
                                rawContactInsertIndex)
                        .withValue(ContactsContract.Data.MIMETYPE,
                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number)
                        .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, numberType.getCode())
                        .build());

        // Email (optional)
        if (Helpers.isNotEmpty(email)) {
            // Added only for a non-empty email, and only then is emailType read, so it may be null
            // when there is no email.
            operations.add(
                    android.content.ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID,
                                    rawContactInsertIndex)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Email.DATA, email)
                            .withValue(ContactsContract.CommonDataKinds.Email.TYPE, emailType.getCode())
                            .build());
        }

        // Avatar (optional)
        if (avatarData != null && avatarData.length > 0) {
            // IS_SUPER_PRIMARY marks the photo row as the default one of the aggregate contact.
            operations.add(
                    android.content.ContentProviderOperation
                            .newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID,
                                    rawContactInsertIndex)
                            .withValue(ContactsContract.Data.IS_SUPER_PRIMARY, 1)
                            .withValue(ContactsContract.Data.MIMETYPE,
                                    ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
                            .withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, avatarData)
                            .build());
        }

        // After applyBatch, results[0] belongs to the raw contact insert because that operation
        // was added first.
        ContentProviderResult[] results = null;
        int rawContactId;
        String lookupKey;
        try {
            results = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operations);
            rawContactId = Integer.parseInt(results[0].uri.getLastPathSegment());
            Uri rawContactUri = results[0].uri;
            // Resolves the raw contact to its aggregate contact's lookup URI, which is then
            // queried for the LOOKUP_KEY alone.
            Uri contactUri = ContactsContract.RawContacts.getContactLookupUri(cr, rawContactUri);
            if (contactUri != null) {
                Cursor contactCursor = null;
                try {
                    contactCursor = cr.query(contactUri,
                            new String[]{ContactsContract.Contacts.LOOKUP_KEY},
                            null, null, null);
                    // An empty cursor or a failed query leaves lookupKey null but still lets the
                    // Contact be built.
                    if (contactCursor != null && contactCursor.moveToFirst()) {
                        lookupKey = contactCursor.getString(0);
                    } else {
                        lookupKey = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    lookupKey = null;
                } finally {
                    if (contactCursor != null) {
                        contactCursor.close();
                    }
                }
            } else {
                lookupKey = null;
            }
        } catch (Exception e) {
            // Any failure in the batch or in reading the new id returns null before a Contact is
            // built.
            e.printStackTrace();
            return null;
        }

        try {
            // Field mapping: sortName gets the display name, middleName the first name, suffix the
            // last name, type and updatedAt the raw contact id, primary the starred flag and label
            // the lookup key.
            Contact contact = new Contact();
            contact.sortName = displayName;
            contact.middleName = firstName;
            contact.suffix = lastName;
            contact.type = rawContactId;
            contact.updatedAt = rawContactId;
            contact.primary = starred;
            // setStarred later rebuilds a lookup URI from type and label, so both must stay
            // filled.
            contact.label = lookupKey;

            PhoneNumber phoneNumber = new PhoneNumber();
            phoneNumber.rawNumber = number;
            // rawNumber keeps the input as typed; number holds the formatted form used for
            // comparisons elsewhere.
            phoneNumber.number = PhoneNumberUtils.formatNumberDefault(number);
            // kind repeats the raw contact id and extension repeats the display name.
            phoneNumber.kind = rawContactId;
            phoneNumber.extension = displayName;

            com.google.i18n.phonenumbers.PhoneNumberUtil phoneUtil = com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance();
            String key = null;
            try {
                // With an empty default region, libphonenumber only parses numbers in
                // international form with a leading +; others throw, key stays null and
                // countryCode is left unset. For example "+49 30 1234567" gives country calling
                // code 49, so key becomes "49".
                key = String.valueOf(phoneUtil.parse(number, "").getCountryCode());
            } catch (Exception ignored) {}
            if (Helpers.isNotEmpty(key)) {
                // CountryDao maps the dial code to a country code, which is lowercased when found.
                phoneNumber.countryCode = CountryDao.getCountryByDialcode(context, key);
                if (Helpers.isNotEmpty(phoneNumber.countryCode)) {
                    phoneNumber.countryCode = phoneNumber.countryCode.toLowerCase();
                }
            }
            // rawContactInsertIndex is read before anything is added to the empty list, so
            // priority is always 0 here.
            phoneNumber.priority = rawContactInsertIndex;
            // primary holds the validity of the raw number, not a favourite flag.
            phoneNumber.primary = PhoneNumberUtils.isValidNumber(number);
            // The label is the localized text of the chosen phone type's string resource.
            phoneNumber.label = context.getResources().getString(numberType.getLabelResId());

            contact.phones = new ArrayList<PhoneNumber>();
            contact.phones.add(phoneNumber);

            return contact;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets the starred/favourite status of a contact.
     */
    public boolean setStarred(Contact contact) {
        // The new STARRED value comes from contact.primary, so callers flip that field before
        // calling.
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.STARRED, contact.primary ? 1 : 0);
        // Built from contact.type as the contact id and contact.label as the lookup key;
        // lookupContact resolves it to a current contact URI or null.
        Uri contactUri = ContactsContract.Contacts.getLookupUri(contact.type, contact.label);
        Uri uri = ContactsContract.Contacts.lookupContact(cr, contactUri);
        // When the contact cannot be resolved no update is attempted and the method returns false;
        // it returns true only if at least one row changed.
        int count = uri != null ? cr.update(uri, values, null, null) : 0;
        return count > 0;
    }

    /**
     * Retrieves all device contacts that have a phone number.
     */
    public ArrayList<Contact> getAllContacts() {
        // Two passes: the first builds an id-to-name map from every contact, the second lists
        // contacts with a phone number and fills names from that map.
        ArrayList<Contact> contactList = new ArrayList<Contact>();

        // Fields to retrieve from ContactsContract.
        String[] fields = new String[]{
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.STARRED,
                ContactsContract.Contacts.LOOKUP_KEY
        };

        HashMap<String, ContentValues> contactsWithName = new HashMap<String, ContentValues>();
        ContentResolver cr = this.cr;
        // Null projection fetches every column, which the first pass reads by column name.
        Cursor cu = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cu.getCount() > 0) {
            // Keeps the last number read, also across contacts
            String fnumber = null;
            while (cu.moveToNext()) {
                String id = cu.getString(cu.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cu.getString(cu.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // Contacts whose HAS_PHONE_NUMBER is 0 get no map entry and are skipped by the
                // second pass.
                if (Integer.parseInt(cu.getString(cu.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) <= 0) {
                    continue;
                }
                // The inner loop leaves fnumber at the last number of this contact's phone rows.
                Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                while (phones.moveToNext()) {
                    fnumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                }

                phones.close();
                String full = null;
                // last is never changed, so every map entry gets an empty lastname.
                String last = "";

                // Query for the organization name (if this contact is a company,
                // the name might be in the organization field instead of the
                // display name field).
                String orgWhere = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                        ContactsContract.Data.MIMETYPE + " = ?";
                String[] orgWhereParams = new String[]{id,
                        ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};

                // Only the first organization row of the contact is read, from the Organization
                // DATA column.
                Cursor orgCursor = cr.query(ContactsContract.Data.CONTENT_URI, null, orgWhere, orgWhereParams, null);
                if (orgCursor.moveToFirst()) {
                    full = orgCursor.getString(orgCursor.getColumnIndex(ContactsContract.CommonDataKinds.Organization.DATA));
                }
                orgCursor.close();

                ContentValues contactName = new ContentValues();
                // In every branch the stored firstname equals the display name: full is stored
                // only when it equals name, and fnumber only when it equals name.
                if (full != null) {
                    // Companies use display names and an extra organization string
                    if (name.equals(full) && Helpers.equal(name, full)) {
                        contactName.put("firstname", full);
                    } else {
                        // A person with an employer keeps the display name, as below
                        contactName.put("firstname", name);
                    }
                    contactName.put("lastname", last);
                } else if (name.equals(fnumber) && Helpers.equal(name, full)) {
                    // Display name contains only the number
                    contactName.put("firstname", fnumber);
                    contactName.put("lastname", last);
                } else {
                    // Display as usual
                    contactName.put("firstname", name);
                    contactName.put("lastname", last);
                }

                // Keyed by the contact id string, which the second pass looks up after trimming.
                if (id != null) {
                    contactsWithName.put(id, contactName);
                }
            }
        }
        cu.close();

        Cursor cursor = null;
        try {
            // Get all contact IDs and their display names
            cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, fields,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1", null, null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    try {
                        // Rows without an id are skipped.
                        if (!cursor.isNull(0)) {
                            Contact contact = new Contact();
                            String id = cursor.getString(0).trim();
                            String name = cursor.getString(1);
                            // If an id has no map entry, get returns null, the resulting exception
                            // is caught below and that contact is left out of the list.
                            String firstname = contactsWithName.get("" + id).getAsString("firstname");
                            String lastname = contactsWithName.get("" + id).getAsString("lastname");
                            try {
                                int starred = cursor.getInt(2);
                                // Unlike createContact, type holds the aggregate contact id here,
                                // parsed from the id string.
                                contact.type = Integer.parseInt(id);
                                contact.sortName = name;
                                contact.middleName = firstname;
                                contact.suffix = lastname;
                                // Only a STARRED value of exactly 1 marks the contact as a
                                // favourite.
                                contact.primary = (starred == 1);
                                // The lookup key goes into label so setStarred can find this
                                // contact again.
                                contact.label = cursor.getString(3);
                                contactList.add(contact);
                            } catch (Exception e) {}
                        }
                    } catch (Exception e) {}
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return contactList;
    }

    /**
     * Returns the formatted numbers of all valid phone numbers in the
     * device contacts.
     */
    public ArrayList<String> getPhoneNumbers() {
        // Numbers are not deduplicated, so a number saved on two contacts appears twice.
        ArrayList<String> phoneNumbers = new ArrayList<String>();
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        Cursor phoneNumberList = null;
        try {
            phoneNumberList = cr.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
            // Each row is trimmed, formatted, and kept only if neither form is empty and the raw
            // number passes isValidNumber; the formatted form is what gets stored.
            if (phoneNumberList != null && phoneNumberList.moveToFirst()) {
                do {
                    try {
                        if (!phoneNumberList.isNull(0)) {
                            String fnumber = phoneNumberList.getString(0).trim();
                            // Add the valid numbers from contacts
                            if (!Helpers.isEmpty(fnumber)) {
                                String formatted = PhoneNumberUtils.formatNumberDefault(fnumber);
                                if (!Helpers.isEmpty(formatted)) {
                                    if (PhoneNumberUtils.isValidNumber(fnumber)) {
                                        phoneNumbers.add(formatted);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // The per-row catch lets one bad row be skipped without ending the loop.
                        e.printStackTrace();
                    }
                }
                while (phoneNumberList.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (phoneNumberList != null) {
                phoneNumberList.close();
            }
        }
        return phoneNumbers;
    }

    /**
     * Returns all phone numbers of the device contacts with their labels
     * and country codes; the formatted numbers of the valid ones are also
     * collected in {@code addedIds}.
     */
    public ArrayList<PhoneNumber> getPhoneEntries() {
        // Unlike getPhoneNumbers, invalid numbers are returned too, marked by primary false.
        ArrayList<PhoneNumber> phoneNumbers = new ArrayList<PhoneNumber>();
        // Insertion-ordered map of dial code to country code; when several keys prefix the same
        // number, the first one in iteration order wins.
        LinkedHashMap<String, String> linkedHashMap = CountryDao.getDialcodeMap(context);
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.NUMBER,      // data1 => 0
                ContactsContract.CommonDataKinds.Phone.TYPE,        // data2 => 1
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,  // => 2
                ContactsContract.CommonDataKinds.Phone._ID          // => 3
        };
        Cursor phoneNumberList = null;
        try {
            phoneNumberList = cr.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
            if (phoneNumberList != null && phoneNumberList.moveToFirst()) {
                do {
                    try {
                        // Rows missing either the number or the type are skipped.
                        if (!phoneNumberList.isNull(0) && !phoneNumberList.isNull(1)) {
                            String number = phoneNumberList.getString(0).trim();
                            // label receives the raw TYPE code as a string, for example "2" for a
                            // mobile number, not a localized label.
                            String type = phoneNumberList.getString(1);
                            int contactId = phoneNumberList.getInt(2);  // Contact ID
                            int Id = phoneNumberList.getInt(3);
                            PhoneNumber phnobj = new PhoneNumber();
                            phnobj.label = type;
                            phnobj.rawNumber = number;
                            phnobj.kind = contactId;
                            // kind holds the owning contact id and priority the phone row id.
                            phnobj.priority = Id;
                            // Skip entries whose raw or formatted number is blank
                            phnobj.number = PhoneNumberUtils.formatNumberDefault(number);
                            if (!Helpers.isEmpty(phnobj.rawNumber) && !Helpers.isEmpty(phnobj.number)) {
                                // Starts with the app's own country and is replaced only for
                                // numbers in international form.
                                phnobj.countryCode = AppPreferences.getCountry3LetterCode();
                                String[] exitCodes = AppPreferences.getExitCodes();
                                boolean numberStartsWithExitCode = false;
                                for (String exit : exitCodes) {
                                    if (number.startsWith(exit)) {
                                        numberStartsWithExitCode = true;
                                        break;
                                    }
                                }
                                // A number counts as international when it starts with + or with
                                // any exit code from AppPreferences.
                                if (number.startsWith("+") || numberStartsWithExitCode) {
                                    // Dial code keys are compared with the start of the formatted
                                    // number, not the raw one.
                                    for (String key : linkedHashMap.keySet()) {
                                        if (phnobj.number.startsWith(key)) {
                                            phnobj.countryCode = linkedHashMap.get(key);
                                            break;
                                        }
                                    }
                                }
                                // Validity is checked on the raw number; valid entries are also
                                // appended to addedIds by their formatted number.
                                if (PhoneNumberUtils.isValidNumber(number)) {
                                    phnobj.primary = true;
                                    addedIds.add(phnobj.number);
                                } else {
                                    phnobj.primary = false;
                                }
                                phoneNumbers.add(phnobj);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                while (phoneNumberList.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (phoneNumberList != null) {
                phoneNumberList.close();
            }
        }
        return phoneNumbers;
    }

    /**
     * contact.phones must be non-null, and its formatted numbers are what the call log is matched
     * against.
     */
    public ArrayList<RecordInfo> getCallLogs(Contact contact) throws Exception {
        ArrayList<RecordInfo> recordInfoList = new ArrayList<>();
        ArrayList<String> phoneList = new ArrayList<>();

        for (PhoneNumber obj : contact.phones) {
            phoneList.add(obj.number);
        }

        // Projection
        String[] strFields = {
                CallLog.Calls.NUMBER,
                CallLog.Calls.TYPE,
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION
        };

        // Sort in reverse order
        String sortOrder = CallLog.Calls.DATE + " DESC";

        Cursor cursor = null;
        try {
            // Reads the whole call log sorted newest first, so the first matches are the most
            // recent calls.
            cursor = cr.query(CallLog.Calls.CONTENT_URI, strFields, null, null, sortOrder);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (Helpers.isNotEmpty(cursor.getString(0))) {
                        // Each call-log number is formatted the same way as the contact's numbers
                        // and must match one exactly.
                        if (phoneList.contains(PhoneNumberUtils.formatNumberDefault(cursor.getString(0)))) {
                            RecordInfo recordInfo = new RecordInfo();
                            // label holds the call-log number as stored, count the CallLog TYPE
                            // code of the call and timestamp its DATE in milliseconds.
                            recordInfo.label = cursor.getString(0);
                            recordInfo.count = cursor.getInt(1);
                            recordInfo.timestamp = cursor.getLong(2);
                            // The duration is read but not stored
                            cursor.getLong(3);
                            recordInfoList.add(recordInfo);
                            // Stops after three matches, so at most the three latest calls are
                            // returned.
                            if (recordInfoList.size() >= 3) {
                                break;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return recordInfoList;
    }

    /**
     * Matches a phone number to the local address book. Returns a
     * {@link Contact} holding the contact id and display name; the id
     * stays -1 if no match is found.
     */
    public Contact getContactByNumber(String phoneNumber) {
        // updatedAt of -1 with a null sortName is the no-match result, also returned for an empty
        // number.
        Contact contact = new Contact();
        contact.updatedAt = -1;
        contact.sortName = null;
        if (Helpers.isNotEmpty(phoneNumber)) {
            // ContactStore receives the formatted number and answers -1 when no contact has it.
            final long contactId = ContactStore.findContactId(context, PhoneNumberUtils.formatNumberDefault(phoneNumber));
            if (contactId != -1) {
                contact.updatedAt = contactId; // UID of an Android contact
                String[] displayNameProjection = {ContactsContract.Contacts.DISPLAY_NAME};
                Cursor popCursor = null;
                try {
                    popCursor = cr.query(
                            ContactsContract.Contacts.CONTENT_URI, displayNameProjection,
                            ContactsContract.Contacts._ID + " = ?", new String[]{String.valueOf(contactId)}, null);
                    // If the contact row cannot be read, updatedAt keeps the id while sortName
                    // stays null.
                    if (popCursor != null && popCursor.getCount() > 0 && popCursor.moveToFirst()) {
                        contact.sortName = popCursor.getString(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (popCursor != null) {
                        popCursor.close();
                    }
                }
            }
        }
        return contact;
    }

    /**
     * <p>Retrieves the user's profile from the device contacts, or
     * {@code null} if it cannot be read.
     */
    public Contact getProfile() {
        // Stays null unless the profile query returns a row.
        Contact contact = null;
        String[] profileColumns = {
                ContactsContract.Profile._ID,             // Long
                ContactsContract.Profile.DISPLAY_NAME,    // String
                ContactsContract.Profile.PHOTO_URI        // String
        };

        Cursor profileCursor = null;
        try {
            profileCursor = cr.query(
                    ContactsContract.Profile.CONTENT_URI, profileColumns, null, null, null);
            if (profileCursor != null && profileCursor.getCount() > 0 && profileCursor.moveToFirst()) {
                contact = new Contact();
                // updatedAt holds the profile _ID and notes holds the PHOTO_URI string, which can
                // be handed to getBitmapFromUri.
                contact.updatedAt = profileCursor.getLong(0);
                contact.sortName = profileCursor.getString(1);
                contact.notes = profileCursor.getString(2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            contact = null;
        } finally {
            if (profileCursor != null) {
                profileCursor.close();
            }
        }
        return contact;
    }

    /**
     * Decodes a bitmap from the given content URI string, or returns
     * {@code null} on failure.
     */
    public Bitmap getBitmapFromUri(String photoUriStr) {
        try {
            // Any exception, such as an unreadable URI or a failed open, makes the method return
            // null.
            InputStream in = cr.openInputStream(Uri.parse(photoUriStr));
            try {
                // The finally block closes the stream even when decoding throws; BitmapFactory
                // returns null for data it cannot decode.
                return BitmapFactory.decodeStream(in);
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the photo (= avatar) of a contact, or {@code null} if it
     * has none.
     *
     * @param contactId the unique UID of the contact
     * @param large whether the high-resolution photo is preferred
     * @return a {@link Bitmap} or {@code null}
     */
    public Bitmap getContactPhoto(int contactId, boolean large) {
        // Builds the contact URI by appending the id to Contacts.CONTENT_URI.
        Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        InputStream photoDataStream;
        Bitmap photo = null;
        try {
            if (large) {
                // With preferHighres true the provider returns the full display photo when there
                // is one, and otherwise the thumbnail.
                photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri, true);
            } else {
                // This overload opens only the thumbnail photo.
                photoDataStream = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
            }
            // A null stream means the contact has no photo.
            if (photoDataStream == null) {
                return null;
            } else {
                photo = BitmapFactory.decodeStream(photoDataStream);
                photoDataStream.close();
            }
        } catch (Exception e) {
            // On an exception photo keeps whatever value it had reached, which is null unless
            // decoding had already finished.
            e.printStackTrace();
        }
        return photo;
    }
}
