/*
 * Models who wrote a message as a sealed Parcelable type, so a ThreadUi can carry its author
 * through a Parcel. Customer writes its three strings in field order, and its creator reads them
 * back in that same order. Bot and Unknown are singletons that write only a marker int and resolve
 * back to the same object.
 */
package com.melvinia.beacon.internal.ui.model

import android.os.Parcel
import android.os.Parcelable

sealed class Author : Parcelable {

    data class Customer(
        val initials: String,
        val name: String?,
        val image: String?
    ) : Author() {

        override fun describeContents(): Int = 0

        /**
         * The write order must match createFromParcel. A null name or image is written as a null
         * string and read back as null.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(initials)
            dest.writeString(name)
            dest.writeString(image)
        }

        companion object CREATOR : Parcelable.Creator<Customer> {
            override fun createFromParcel(parcel: Parcel): Customer {
                // initials is forced non-null on read, matching its non-null property.
                return Customer(
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<Customer?> {
                return arrayOfNulls(size)
            }
        }
    }

    object Bot : Author() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Bot?> {
            override fun createFromParcel(parcel: Parcel): Bot? {
                // The written marker is always 1, so a round trip yields Bot; only a 0 in the
                // parcel would give null.
                return when(parcel.readInt()) {
                    0 -> null
                    else -> Bot
                }
            }

            override fun newArray(size: Int): Array<Bot?> {
                return arrayOfNulls(size)
            }
        }
    }

    object Unknown : Author() {

        override fun describeContents(): Int = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(1)
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<Unknown?> {
            override fun createFromParcel(parcel: Parcel): Unknown? {
                // This follows the same marker rule as Bot.
                return when(parcel.readInt()) {
                    0 -> null
                    else -> Unknown
                }
            }

            override fun newArray(size: Int): Array<Unknown?> {
                return arrayOfNulls(size)
            }
        }
    }
}
