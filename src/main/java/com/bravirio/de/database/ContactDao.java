/*
 * Stores device contacts in table_contact and reads them back as Contact objects keyed by the id
 * column. Phone numbers are kept apart through ContactStore: saving writes them after the contact
 * rows, and loading fetches them first and keeps only contacts that have numbers. All database
 * work runs under the lock from DbLock.getInstance(), with a new connection opened and closed on
 * each call.
 */
package com.bravirio.de.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import androidx.collection.SparseArrayCompat;

import com.bravirio.de.database.helper.AppDatabaseHelper;
import com.bravirio.de.database.helper.DbLock;
import com.bravirio.de.model.Contact;
import com.bravirio.de.model.PhoneNumber;

import java.util.ArrayList;

public class ContactDao {
    private static DbLock dbHelper = DbLock.getInstance();
	/**
	 * Used to open the database and to reach ContactStore on every call.
	 */
	private final Context context;

	public ContactDao(Context context) {
		this.context = context;
	}

	/**
	 * Null or empty input does nothing. Null entries are skipped. Contact.type is stored as the
	 * row id.
	 */
	public void saveContacts(SparseArrayCompat<Contact> contacts) {
		if (contacts != null && contacts.size() > 0) {
			ArrayList<ContentValues> cvs = new ArrayList<>();
			for (int i = 0; i < contacts.size(); ++i) {
				Contact contact = contacts.valueAt(i);
				if (contact != null) {
					ContentValues cv = new ContentValues();
					cv.put("name", contact.sortName);
					cv.put("firstname", contact.middleName);
					cv.put("lastname", contact.suffix);
					cv.put("id", contact.type);
					cv.put("is_favorite", contact.primary ? 1 : 0);
					cv.put("lookup_key", contact.label);
					cvs.add(cv);
				}
			}

			synchronized (dbHelper) {
				SQLiteDatabase db = new AppDatabaseHelper(context,
						"bravirio_db",
						6
				).getWritableDatabase();
				try {
					if (db != null) {
						db.beginTransaction();
						for (ContentValues cv : cvs)
							db.insert("table_contact", null, cv);
						db.setTransactionSuccessful();
					}

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (db != null) {
						db.endTransaction();
						db.close();
					}
				}
			}
			// Phone numbers are saved after the lock is released, and this runs even if the
			// contact insert failed.
			ContactStore.savePhoneNumbers(context, contacts);
		}
	}

	/**
	 * Contacts are read in name order. A row is kept only if it has a non-empty name and at least
	 * one phone number from the map loaded first.
	 */
	public SparseArrayCompat<Contact> loadContacts() {
		SparseArrayCompat<Contact> contacts = new SparseArrayCompat<>(10);
		SparseArray<ArrayList<PhoneNumber>> contactPhonesMap = ContactStore.getPhonesByContact(context);

		synchronized (dbHelper) {
			SQLiteDatabase db = new AppDatabaseHelper(context,
					"bravirio_db",
					6
			).getReadableDatabase();
			Cursor cursor = null;
			try {
				if (db != null) {
					cursor = db.query("table_contact", null, null, null, null, null, "name");
					if (cursor != null && cursor.moveToFirst()) {
						do {
							int id = 0;
							String sortName = null;
							boolean isFavorite = false;
							String middleName = null;
							String suffix = null;
							String lookupKey = null;
							try {
								// Columns are read by position, so the result depends on the
								// column order of table_contact.
								id = cursor.getInt(0);
								sortName = cursor.getString(1);
								isFavorite = cursor.getInt(2) == 1;
								middleName = cursor.getString(3);
								suffix = cursor.getString(4);
								lookupKey = cursor.getString(5);

								ArrayList<PhoneNumber> phoneNumbers = contactPhonesMap.get(id);

								if (!com.bravirio.de.utils.Helpers.isEmptyList(phoneNumbers)
										&& !com.bravirio.de.utils.Helpers.isEmpty(sortName)) {
									Contact contact = new Contact();
									contact.sortName = sortName;
									contact.phones = phoneNumbers;
									contact.type = id;
									contact.primary = isFavorite;
									contact.middleName = middleName;
									contact.suffix = suffix;
									contact.label = lookupKey;

									contacts.put(id, contact);
								}
							} catch (Exception e) {
								// An error on one row skips only that contact; the loop goes on
								// with the next row.
								e.printStackTrace();
							}
						} while (cursor.moveToNext());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (db != null) db.close();
				if (cursor != null) cursor.close();
			}
		}
		return contacts;
	}


	/**
	 * Update the favorite value for the given contact
	 */
	public boolean updateFavorite(Contact contact) {
		ContentValues values = new ContentValues();
		values.put("is_favorite", contact.primary ? 1 : 0);

		synchronized (dbHelper) {
			SQLiteDatabase db = new AppDatabaseHelper(context,
					"bravirio_db",
					6
			).getWritableDatabase();
			int count = 0;
			try {
				if (db != null) {
					db.beginTransaction();
					count = db.update("table_contact",
							values,
							"id = ?",
							new String[]{String.valueOf(contact.type)}
					);
					db.setTransactionSuccessful();
				}

			} catch (Exception se) {
				se.printStackTrace();
			} finally {
				if (db != null) {
					db.endTransaction();
					db.close();
				}
			}
			return count > 0;
		}
	}
}
