package com.melvinia.beacon.internal.presentation.common

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.melvinia.beacon.contactform.config.Attachment
import com.melvinia.beacon.internal.presentation.ui.message.BeaconThumbnail
import com.melvinia.beacon.internal.presentation.ui.message.Bitmap
import com.melvinia.beacon.internal.presentation.ui.message.EmptyBitmap
import com.melvinia.beacon.internal.presentation.ui.message.Error
import com.melvinia.beacon.internal.presentation.ui.message.HSThumbnail
import com.melvinia.beacon.internal.presentation.ui.message.SizeExceeded
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException
import timber.log.Timber

/**
 * Files the SDK writes for attachments: downloads land in one folder of the app's cache, which
 * clearing empties.
 */
class AttachmentHelper(private val context: Context) {

    private val folder: File
        get() = File(context.cacheDir, "beacon_attachments")

    /**
     * Writes the body to a file of that name in the attachments folder; null when it cannot.
     */
    fun writeToTempFile(fileName: String, body: ResponseBody): File? =
        try {
            folder.mkdirs()
            val file = File(folder, File(fileName).name)
            body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            file
        } catch (e: IOException) {
            null
        }

    /**
     * The picked file as an attachment (a file path or a document the app may read), or why it
     * can't be one: unreadable or empty, or at the 10 MB limit or above.
     */
    fun getAttachment(uri: Uri): Bitmap =
        try {
            val document = if (uri.scheme == ContentResolver.SCHEME_FILE) {
                DocumentFile.fromFile(File(uri.path!!))
            } else {
                DocumentFile.fromSingleUri(context, uri)
            }
            when {
                document == null || document.length() == 0L -> EmptyBitmap
                document.length() >= MAX_SIZE -> SizeExceeded
                else -> Attachment(uri.toString(), document).let { if (it.isImage) BeaconThumbnail(it) else HSThumbnail(it) }
            }
        } catch (e: Exception) {
            Error(e)
        }

    /**
     * Shows a downloaded attachment (its local uri) in an app that opens files of its kind.
     */
    fun open(url: String) {
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (e: ActivityNotFoundException) {
            Timber.e(e, "No app opens $url")
        }
    }

    fun clearAttachments() {
        folder.deleteRecursively()
    }

    fun deleteTemporaryAttachments() = clearAttachments()

    private companion object {
        /** Attachments stay under 10 MB. */
        const val MAX_SIZE = 10_000_000L
    }
}
