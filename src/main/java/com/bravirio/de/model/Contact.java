/*
 * Holds one contact's name parts, type, flags and phone list, and moves it between Android
 * components as a Parcel. The Parcel constructor reads fields in the order writeToParcel writes
 * them: type, primary, phones, sortName, middleName, suffix, nickname, notes, updatedAt. The two
 * must change together. equals and hashCode use the same four fields, sortName, middleName, type
 * and suffix, while compareTo orders by sortName alone, ignoring case.
 */
package com.bravirio.de.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.bravirio.de.utils.Helpers;
import app.text.TextHelpers;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.utils.PhoneNumberUtils;

import java.util.ArrayList;

public class Contact implements Parcelable, Comparable {

    /**
     * Rebuilds contacts through the Parcel constructor; Android looks up this static field by the
     * name CREATOR.
     */
    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel source) {
            return new Contact(source);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    /**
     * Stays -1 until set; it takes part in equals and hashCode.
     */
    public int type = -1;
    public String sortName, middleName = null, suffix = null;
    public boolean primary = false;
    public ArrayList<PhoneNumber> phones;
    public String nickname, label, notes;

    public long updatedAt;
    public String searchKey = null;

    public Contact(){}

    /**
     * Sets only searchKey; phones stays null, which addPhoneNumber handles by creating a list.
     */
    public Contact(String searchKey) {
        this.searchKey=searchKey;
    }

    public Contact(final Parcel in) {
        this.type = in.readInt();
        this.primary = in.readByte() == 1;
        // phones has no initializer, so it is null here and a fresh list is made for readTypedList
        // to fill.
        if (this.phones == null) this.phones = new ArrayList<>();
        in.readTypedList(this.phones, PhoneNumber.CREATOR);
        this.sortName = in.readString();
        this.middleName = in.readString();
        this.suffix = in.readString();
        this.nickname = in.readString();
        this.notes = in.readString();
        this.updatedAt = in.readLong();
    }

    public enum NameOrder{FIRSTNAME_LASTNAME, LASTNAME_FIRSTNAME}

    /**
     * Adds p unless some existing phone's rawNumber, formatted by
     * PhoneNumberUtils.formatNumberDefault, equals p.number. When Helpers.isNotEmptyList rejects
     * phones, the list is replaced by a new one holding only p. Throws NullPointerException first
     * when AppPreferences has no CLI prefix.
     */
    public void addPhoneNumber(final PhoneNumber p) {
        if (Helpers.isEmpty(AppPreferences.getCliPrefix())) throw new NullPointerException("Cannot add Phone object without countryCode!");
        if (Helpers.isNotEmptyList(phones)){
            boolean matched = false;
            for (PhoneNumber pn : phones) if (Helpers.equal(PhoneNumberUtils.formatNumberDefault(pn.rawNumber), p.number)) matched = true;
            if (!matched) phones.add(p);
        } else {
            phones = new ArrayList<>();
            phones.add(p);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Copies fields by hand instead of calling super.clone; the copy shares this contact's
        // phones list, and notes, label, updatedAt and searchKey keep their defaults.
        Contact newContact = new Contact();
        newContact.type = type;
        newContact.sortName = sortName;
        newContact.phones = phones;
        newContact.nickname = nickname;
        newContact.middleName=middleName;
        newContact.suffix=suffix;
        newContact.primary=primary;
        return newContact;
    }

    @Override
    public int compareTo(Object obj) {
        Contact c = (Contact)obj;
        // If either sortName is empty the result is 0, so "anna" against "Bert" is negative, but
        // "anna" against an empty name is 0.
        if (Helpers.isNotEmpty(sortName) && Helpers.isNotEmpty(c.sortName)) {
            return sortName.toUpperCase().compareTo(c.sortName.toUpperCase());
        }
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (Contact.class.equals(obj.getClass())) {
            final Contact other = (Contact) obj;
            if (sortName == null) {
                if (other.sortName != null) return false;
            } else if (!sortName.equals(other.sortName)) return false;

            if (middleName == null) {
                if (other.middleName != null) return false;
            } else if (!middleName.equals(other.middleName)) return false;

            if (type != other.type) return false;

            if (suffix == null) {
                return other.suffix == null;
            } else return suffix.equals(other.suffix);
        }
        return false;
    }

    public String getFirstPhoneCountryCode() {
        // Returns "r_" followed by the first phone's countryCode, or null when
        // Helpers.isNotEmptyList rejects phones.
        if (Helpers.isNotEmptyList(phones)) return TextHelpers.builderOf("r_").append(phones.get(0).countryCode).toString();
        return null;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((sortName == null) ? 0 : sortName.hashCode());
        result = prime * result + ((middleName == null) ? 0 : middleName.hashCode());
        result = prime * result + type;
        result = prime * result + ((suffix == null) ? 0 : suffix.hashCode());
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The order must match the Parcel constructor; otherwise every later read shifts.
        dest.writeInt(this.type);
        dest.writeByte((byte) (this.primary ? 1 : 0));
        dest.writeTypedList(this.phones);
        dest.writeString(this.sortName);
        dest.writeString(this.middleName);
        dest.writeString(this.suffix);
        dest.writeString(this.nickname);
        dest.writeString(this.notes);
        dest.writeLong(this.updatedAt);
    }
}
