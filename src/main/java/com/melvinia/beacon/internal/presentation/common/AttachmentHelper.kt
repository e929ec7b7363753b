package com.melvinia.beacon.internal.presentation.common

import android.content.Context
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException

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

    fun clearAttachments() {
        folder.deleteRecursively()
    }

    fun deleteTemporaryAttachments() = clearAttachments()
}
