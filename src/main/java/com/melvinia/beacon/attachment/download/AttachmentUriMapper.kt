/*
 * Turns uri strings into Attachment objects, keeping only file and content uris and pairing each
 * with a DocumentFile built from it.
 */
package com.melvinia.beacon.attachment.download

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.melvinia.beacon.contactform.config.Attachment
import com.melvinia.beacon.internal.presentation.extensions.isContentScheme
import com.melvinia.beacon.internal.presentation.extensions.isFileScheme
import java.io.File

class AttachmentUriMapper(
    private val context: Context
) {
    fun toAttachmentSources(uris: List<String>): List<Attachment> {
        return uris
            .map { Uri.parse(it) }
            .filter { it.isContentScheme || it.isFileScheme }
            .map { Attachment(it.toString(), it.coasUri!!) }
    }

    /**
     * File uris wrap their path in a DocumentFile, and content uris go through
     * DocumentFile.fromSingleUri. Any other scheme gives null.
     */
    private val Uri.coasUri
        get() = when (scheme) {
            ContentResolver.SCHEME_FILE ->
                path?.let { DocumentFile.fromFile(File(it)) }
            ContentResolver.SCHEME_CONTENT ->
                DocumentFile.fromSingleUri(context, this)
            else ->
                null
        }
}
