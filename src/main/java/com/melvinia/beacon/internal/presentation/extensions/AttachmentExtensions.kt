package com.melvinia.beacon.internal.presentation.extensions

import android.content.ContentResolver
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.documentfile.provider.DocumentFile

val Uri.isContentScheme: Boolean
    get() = scheme == ContentResolver.SCHEME_CONTENT

val Uri.isFileScheme: Boolean
    get() = scheme == ContentResolver.SCHEME_FILE

/**
 * The document's name; one without an extension gets the one its mime type maps to.
 */
fun DocumentFile.nameWithExtension(): String {
    val name = name.orEmpty()
    if (name.substringAfterLast('.', "").isNotEmpty()) return name
    val extension = type?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it) }
    return if (extension.isNullOrEmpty()) name else "$name.$extension"
}

/**
 * Whether the name's extension (any case) is one of the given ones.
 */
fun String.isExtensionValid(extensions: List<String>): Boolean =
    substringAfterLast('.', "").lowercase() in extensions
