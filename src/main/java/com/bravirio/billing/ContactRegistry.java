/*
 * Singleton registry that keeps contacts and favorites in two static SparseArrayCompat maps keyed
 * by Contact.type. addContact fills both maps, and updateContact replaces entries already present
 * in either one. The search methods match a filter against a contact's name or, after normalizing
 * the filter, against the phone numbers with a "+" prefixed. The list and count methods read the
 * same maps in ascending key order. getInstance must run first, because the constructor creates
 * the maps.
 */
package com.bravirio.billing;

import com.bravirio.de.utils.Helpers;
import app.text.TextHelpers;

import com.bravirio.de.model.Contact;
import com.bravirio.de.model.PhoneNumber;
import com.bravirio.de.utils.PhoneNumberUtils;

import androidx.collection.SparseArrayCompat;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Holds the contacts and the favorites.
 * <p>
 * Singleton access.
 *
 */
public final class ContactRegistry {
    // Singleton instance
    private static ContactRegistry instance;

    private static boolean loaded;

    /**
     * All contacts, keyed by their non-negative type value.
     */
    private static SparseArrayCompat<Contact> contacts;
    /**
     * Subset of contacts whose first phone number is marked primary, keyed the same way.
     */
    private static SparseArrayCompat<Contact> favorites;

    private static ArrayList<Contact> order;

    /**
     * Each map starts with a capacity of 10; the maps grow as entries are added.
     */
    private ContactRegistry() {
        // Initialize vars
        ContactRegistry.contacts = new SparseArrayCompat<Contact>(10);
        ContactRegistry.favorites = new SparseArrayCompat<Contact>(10);

        ContactRegistry.order = new ArrayList<Contact>();

        // Store instance
        ContactRegistry.instance = this;
    }

    public static ContactRegistry getInstance() {
        return instance == null ? new ContactRegistry() : instance;
    }

    /**
     * Contacts with a negative type are ignored. append stores under c.type, so a second contact
     * with the same type replaces the first. Only the first phone's primary flag decides favorite
     * membership.
     */
    public void addContact(Contact c) {
        if (Helpers.isNonNegative(c.type)) {
            contacts.append(c.type, c);
            if (Helpers.isNotEmptyList(c.phones)) {
                PhoneNumber pN = c.phones.get(0);
                if (pN.primary) {
                    favorites.append(c.type, c);
                }
            }
        }
    }

    /**
     * @return the contacts
     */
    public SparseArrayCompat<Contact> getContacts() {
        // When the map is null or empty, a new empty array is returned, so additions to it do not
        // reach the registry.
        return contacts != null && contacts.size() > 0 ? contacts : new SparseArrayCompat<Contact>(10);
    }

    public boolean isEmpty() {
        return contacts.size() <= 0;
    }

    /**
     * @return the loaded
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * The favorites map is left as it is. When contactsNew is empty, contacts stay cleared;
     * otherwise the registry adopts the caller's array object itself.
     */
    public void replaceContacts(SparseArrayCompat<Contact> contactsNew) {
        contacts.clear();
        if (contactsNew.size() > 0) {
            contacts = contactsNew;
        }
    }

    /**
     * @return the number of favorites
     */
    public int getFavoriteCount() {
        return favorites.size() <= 0 ? 0 : favorites.size();
    }

    /**
     * @return the number of contacts flagged as having an international (valid) number
     */
    public int getInternationalCount() {
        // Counts entries of contacts (not favorites) whose Contact.primary flag is true.
        return listFlaggedContacts(false).size();
    }

    /**
     * Scans contacts in key order and returns the first one that has any phone whose rawNumber or
     * number equals the argument exactly. Returns null when nothing matches and throws
     * NullPointerException when Helpers.isEmpty reports the argument empty.
     */
    public Contact findContactByNumber(String number) {
        if (Helpers.isEmpty(number)) {
            throw new NullPointerException("Cannot find contact by number with null as argument!");
        }
        Contact p;
        // Locate match among contacts
        for (int i = 0; i < contacts.size(); i++) {
            p = contacts.get(contacts.keyAt(i));
            if (p == null) {
                continue;
            }
            if (Helpers.isEmpty(number)) {
                throw new NullPointerException("Cannot match number that is null!");
            }
            PhoneNumber cN = null;
            if (Helpers.isNotEmpty(number) && Helpers.isNotEmptyList(p.phones)) {
                for (PhoneNumber pN : p.phones) {
                    if (pN != null && (Helpers.equal(number, pN.rawNumber) || Helpers.equal(number, pN.number))) {
                        cN = pN;
                        break;
                    }
                }
            }
            if (cN != null) {
                return p;
            }
        }
        return null;
    }

    /**
     * Prefixes "+" to each phone number and checks whether the result starts with tmpNumber.
     * Example: number "4930123" becomes "+4930123", which matches "+4930". A non-empty tmpNumber
     * therefore matches only if it begins with "+". The equals test adds nothing beyond
     * startsWith.
     */
    private PhoneNumber findPhoneMatch(Contact p, String tmpNumber) {
        if (Helpers.isNotEmptyList(p.phones)) {
            for (PhoneNumber pN : p.phones) {
                if (pN != null && Helpers.isNotEmpty(pN.number)
                        && (TextHelpers.builderOf("+").append(pN.number).toString().startsWith(tmpNumber)
                        || TextHelpers.builderOf("+").append(pN.number).toString().equals(tmpNumber))) {
                    return pN;
                }
            }
        }
        return null;
    }

    /**
     * The parameter favorites shadows the static field, so the fields are qualified with the class
     * name. onlyFlagged picks the favorites map over contacts. favorites then drops entries whose
     * Contact.primary is false. Removals go to a clone while the original is iterated, so the
     * registry itself is never changed.
     */
    public ArrayList<Contact> searchContacts(String filter, boolean onlyFlagged, boolean favorites) {
        if (Helpers.isEmpty(filter)) {
            throw new NullPointerException("Cannot find contacts by filter with null as argument!");
        }
        SparseArrayCompat<Contact> tmpContacts;
        if (onlyFlagged) {
            if (favorites) {
                tmpContacts = ContactRegistry.favorites.clone();
                // Eliminate those entries that are not flagged
                for (int i = 0; i < ContactRegistry.favorites.size(); i++) {
                    if (ContactRegistry.favorites.get(ContactRegistry.favorites.keyAt(i)) != null &&
                            !ContactRegistry.favorites.get(ContactRegistry.favorites.keyAt(i)).primary) {
                        tmpContacts.remove(ContactRegistry.favorites.keyAt(i));
                    }
                }
            } else {
                tmpContacts = ContactRegistry.favorites.clone();
            }
        } else {
            if (favorites) {
                tmpContacts = ContactRegistry.contacts.clone();
                // Eliminate those entries that are not flagged
                for (int i = 0; i < ContactRegistry.contacts.size(); i++) {
                    if (ContactRegistry.contacts.get(ContactRegistry.contacts.keyAt(i)) != null &&
                            !ContactRegistry.contacts.get(ContactRegistry.contacts.keyAt(i)).primary) {
                        tmpContacts.remove(ContactRegistry.contacts.keyAt(i));
                    }
                }
            } else {
                tmpContacts = ContactRegistry.contacts.clone();
            }
        }
        Contact p;
        // The lowercase filter is used for name matching, and the normalized form for number
        // matching.
        String tmpFilter = new String(filter).toLowerCase();
        String tmpNumber = PhoneNumberUtils.normalizeNumber(filter);
        // Locate match among contacts
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        for (int i = 0; i < tmpContacts.size(); i++) {
            p = tmpContacts.get(tmpContacts.keyAt(i));
            if (p == null) {
                continue;
            }

            // Contacts without phones never appear in results, even on a name match.
            if (!Helpers.isNotEmptyList(p.phones)) {
                continue;
            }

            // A name matches if the whole sortName, or any space-separated word of it, starts with
            // the filter. Example: filter "ber" matches "anna berger" through its second word.
            if (Helpers.isNotEmpty(tmpFilter) && Helpers.isNotEmpty(p.sortName)) {
                if (p.sortName.toLowerCase().startsWith(tmpFilter)) {
                    contacts.add(p);
                    continue;
                } else {
                    for (String k : p.sortName.toLowerCase().split(" ")) {
                        if (k != null && k.startsWith(tmpFilter)) {
                            contacts.add(p);
                            break;
                        }
                    }
                }
            }
            // A number match adds the contact only if its matched phone has a rawNumber and the
            // contact is not already the last entry. This keeps a contact found by both name and
            // number from appearing twice.
            if (Helpers.isNotEmpty(tmpNumber)) {
                PhoneNumber pN = findPhoneMatch(p, tmpNumber);
                if (pN != null && Helpers.isNotEmpty(pN.rawNumber)
                        && (contacts.isEmpty() || contacts.get(contacts.size() - 1) != p)) {
                    contacts.add(p);
                }
            }
        }
        // Returns null instead of an empty list when nothing matched, so callers must check for
        // null.
        if (contacts.size() > 0) {
            return contacts;
        }
        return null;
    }

    /**
     * Returns matching phone numbers rather than contacts, taken from all contacts. A name matches
     * by substring here, not by prefix, and then every non-null phone of that contact is included.
     * Otherwise only phones that match the number prefix are included. Each returned PhoneNumber
     * has its extension overwritten with the contact's sortName, which changes the stored objects.
     * An empty list, never null, means no match.
     */
    public ArrayList<PhoneNumber> searchPhones(String filter) {
        if (Helpers.isEmpty(filter)) {
            throw new NullPointerException("Cannot find contacts by filter with null as argument!");
        }
        SparseArrayCompat<Contact> tmpContacts = contacts;
        Contact p;
        String tmpFilter = new String(filter).toLowerCase();
        String tmpNumber = PhoneNumberUtils.normalizeNumber(filter);
        // Locate match among contacts
        ArrayList<PhoneNumber> phones = new ArrayList<PhoneNumber>();
        for (int i = 0; i < tmpContacts.size(); i++) {
            p = tmpContacts.get(tmpContacts.keyAt(i));
            if (p == null) {
                continue;
            }
            if (!Helpers.isNotEmptyList(p.phones)) {
                continue;
            }
            if (Helpers.isNotEmpty(tmpFilter) && Helpers.isNotEmpty(p.sortName) && p.sortName.toLowerCase().contains(tmpFilter)) {
                for (PhoneNumber pN : p.phones) {
                    if (pN == null) {
                        continue;
                    }
                    pN.extension = p.sortName;
                    phones.add(pN);
                }
            } else {
                if (Helpers.isNotEmpty(tmpNumber)) {
                    ArrayList<PhoneNumber> cNs = new ArrayList<PhoneNumber>();
                    if (Helpers.isNotEmptyList(p.phones)) {
                        for (PhoneNumber pN : p.phones) {
                            if (pN != null && Helpers.isNotEmpty(pN.number)
                                    && (TextHelpers.builderOf("+").append(pN.number).toString().startsWith(tmpNumber)
                                    || TextHelpers.builderOf("+").append(pN.number).toString().equals(tmpNumber))) {
                                pN.extension = p.sortName;
                                cNs.add(pN);
                            }
                        }
                    }
                    if (Helpers.isNotEmptyList(cNs)) {
                        phones.addAll(cNs);
                    }
                }
            }
        }
        return phones;
    }

    /**
     * onlyFlagged selects the favorites map; no primary filtering happens here.
     */
    public ArrayList<Contact> listContacts(boolean onlyFlagged) {
        ArrayList<Contact> entries = new ArrayList<Contact>();
        if (onlyFlagged) {
            for (int i = 0; i < favorites.size(); i++) {
                entries.add(favorites.get(favorites.keyAt(i)));
            }
        } else {
            for (int i = 0; i < contacts.size(); i++) {
                entries.add(contacts.get(contacts.keyAt(i)));
            }
        }
        return entries;
    }

    /**
     * pFlag picks favorites over contacts, and only entries whose Contact.primary is true are
     * returned.
     */
    public ArrayList<Contact> listFlaggedContacts(boolean pFlag) {
        ArrayList<Contact> entries = new ArrayList<Contact>();
        if (pFlag) {
            // Select flagged records from the favorites
            for (int i = 0; i < favorites.size(); i++) {
                if (favorites.get(favorites.keyAt(i)) != null && favorites.get(favorites.keyAt(i)).primary) {
                    entries.add(favorites.get(favorites.keyAt(i)));
                }
            }
        } else {
            // Select flagged records from the contacts
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(contacts.keyAt(i)) != null && contacts.get(contacts.keyAt(i)).primary) {
                    entries.add(contacts.get(contacts.keyAt(i)));
                }
            }
        }
        return entries;
    }

    /**
     * @param contactsLoaded the contactsLoaded to set
     */
    public void setLoaded(boolean contactsLoaded) {
        ContactRegistry.loaded = contactsLoaded;
    }

    /**
     * Update a contact
     */
    public boolean updateContact(Contact contact) {
        /**
         * Argument null-check.
         */
        Objects.requireNonNull(contact, "Cannot update contact that is null!");
        // Returns false without changes for a negative type. Objects.requireNonNull above throws
        // NullPointerException for a null contact.
        int cType;
        if (Helpers.isNonNegative(contact.type)) {
            cType = contact.type;
        } else {
            return false;
        }
        boolean result = false;
        Contact contactT = ContactRegistry.contacts.get(cType, null);
        Contact favoT = ContactRegistry.favorites.get(cType, null);
        // Replaces an entry only where one already exists under the same type; a contact absent
        // from both maps is not added and yields false.
        if (contactT != null) {
            if (ContactRegistry.contacts.get(cType, null) != null) {
                ContactRegistry.contacts.remove(cType);
                result = true;
            }
            if (result) {
                ContactRegistry.contacts.put(contact.type, contact);
                result = true;
            }
        }
        // The favorites entry is replaced without re-checking the first phone's primary flag, so
        // membership stays as it was.
        if (favoT != null) {
            if (ContactRegistry.favorites.get(cType, null) != null) {
                ContactRegistry.favorites.remove(cType);
                result = true;
            }
            if (result) {
                ContactRegistry.favorites.put(contact.type, contact);
                result = true;
            }
        }
        return result;
    }
}
