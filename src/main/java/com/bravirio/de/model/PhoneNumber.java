/*
 * Carries one phone number in raw and formatted form, with its label, kind, priority, extension
 * and country code, and passes it between Android components as a Parcel. The Parcel constructor
 * reads fields in the order writeToParcel writes them, so an added field must go into both at the
 * same position.
 */
package com.bravirio.de.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneNumber implements Parcelable {

    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
        @Override
        public PhoneNumber createFromParcel(Parcel in) {
            return new PhoneNumber(in);
        }

        @Override
        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };

    public String countryCode, label, number, rawNumber, extension;
    public int kind, priority;
    public boolean primary;

    public PhoneNumber(){}

    public PhoneNumber(Parcel in) {
        this.rawNumber = in.readString();
        this.number = in.readString();
        this.label = in.readString();
        this.kind = in.readInt();
        this.priority = in.readInt();
        this.extension = in.readString();
        this.countryCode = in.readString();
        // primary is sent as an int, 1 for true and 0 for false; any other value reads back as
        // false.
        this.primary = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.rawNumber);
        dest.writeString(this.number);
        dest.writeString(this.label);
        dest.writeInt(this.kind);
        dest.writeInt(this.priority);
        dest.writeString(this.extension);
        dest.writeString(this.countryCode);
        dest.writeInt(this.primary ? 1 : 0);
    }
}
