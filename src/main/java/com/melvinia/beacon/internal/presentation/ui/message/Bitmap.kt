package com.melvinia.beacon.internal.presentation.ui.message

import com.melvinia.beacon.contactform.config.Attachment

/**
 * What a file the customer picked gave: nothing readable, a failure, a file over the size limit,
 * or an attachment (an image, whose thumbnail the form shows, or any other file).
 */
sealed class Bitmap

object EmptyBitmap : Bitmap()

class Error(val throwable: Throwable) : Bitmap()

object SizeExceeded : Bitmap()

class BeaconThumbnail(private val attachment: Attachment) : Bitmap() {
    fun fromThumbnail(): Attachment = attachment
}

class HSThumbnail(private val attachment: Attachment) : Bitmap() {
    fun toInternal(): Attachment = attachment
}
