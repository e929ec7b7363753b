/*
 * A thread attachment that can travel in a Parcel, written and read one field at a time.
 */
package com.melvinia.beacon.internal.domain.model

import android.os.Parcel
import android.os.Parcelable

/**
 * A file attached to a conversation thread, fetched by its id.
 */
data class BeaconAttachment(
    val id: String,
    val filename: String,
    val mimeType: String? = null
) : Parcelable {

    /**
     * The write order of id, filename and mimeType must match the reads in createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(filename)
        dest.writeString(mimeType)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<BeaconAttachment> {
        /**
         * A null id or filename is read back as an empty string, while mimeType stays nullable.
         */
        override fun createFromParcel(parcel: Parcel) =
            BeaconAttachment(parcel.readString().orEmpty(), parcel.readString().orEmpty(), parcel.readString())

        override fun newArray(size: Int): Array<BeaconAttachment?> = arrayOfNulls(size)
    }
}
