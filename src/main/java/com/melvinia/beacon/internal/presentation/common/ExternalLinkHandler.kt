/*
 * Wraps the url in an ACTION_VIEW intent. If no app can take it, the failure is only logged and
 * the caller learns nothing.
 */
package com.melvinia.beacon.internal.presentation.common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import timber.log.Timber

/**
 * Opens a link outside the SDK, in whatever app handles it.
 */
class ExternalLinkHandler(private val context: Context) {
    fun open(url: String) {
        try {
            // NEW_TASK lets a non-Activity context start it.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: ActivityNotFoundException) {
            Timber.e(e, "No app opens $url")
        }
    }
}
