/*
 * Holds one message of a thread in a form that can pass through a Parcel, and prints its fields
 * through a custom toString. writeToParcel and createFromParcel must keep the same field order:
 * id, body, author, createdAt, the attachment count followed by each attachment, and then two
 * booleans stored as ints.
 */
package com.melvinia.beacon.internal.ui.model

import android.os.Parcel
import android.os.Parcelable
import com.melvinia.beacon.internal.domain.model.BeaconAttachment

data class ThreadUi(
    val id: String,
    val body: String,
    val author: Author,
    val createdAt: String,
    val attachments: List<BeaconAttachment>,
    val customerViewed: Boolean,
    val isLastMessage: Boolean = false
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(body)
        // writeParcelable records the author's class, so readParcelable can find the matching
        // CREATOR.
        dest.writeParcelable(author, flags)
        dest.writeString(createdAt)
        // The count comes first so the reader knows how many attachments follow; for example, 2 is
        // written, then two attachments back to back.
        dest.writeInt(attachments.size)
        for (attachment in attachments) {
            // Attachments are written without class names, so they are read back directly through
            // BeaconAttachment.CREATOR.
            attachment.writeToParcel(dest, 0)
        }
        dest.writeInt(if (customerViewed) 1 else 0)
        dest.writeInt(if (isLastMessage) 1 else 0)
    }

    override fun describeContents(): Int = 0

    override fun toString(): String {
        return StringBuilder("BeaconThreadUi(id=")
            .append(id)
            .append(", body=")
            .append(body)
            .append(", author=")
            .append(author)
            .append(", createdAt=")
            .append(createdAt)
            .append(", attachments=")
            .append(attachments)
            .append(", customerViewed=")
            .append(customerViewed)
            .append(", isLastMessage=")
            .append(isLastMessage)
            .append(")")
            .toString()
    }

    companion object CREATOR : Parcelable.Creator<ThreadUi> {
        override fun createFromParcel(parcel: Parcel): ThreadUi {
            // Any nonzero int reads back as true, and the cast needs a non-null Author in the
            // parcel.
            return ThreadUi(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readParcelable<Author>(ThreadUi::class.java.classLoader) as Author,
                parcel.readString()!!,
                parcel.readInt().let { size ->
                    ArrayList<BeaconAttachment>(size).apply {
                        repeat(size) {
                            add(BeaconAttachment.CREATOR.createFromParcel(parcel))
                        }
                    }
                },
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ThreadUi?> = arrayOfNulls(size)
    }
}
