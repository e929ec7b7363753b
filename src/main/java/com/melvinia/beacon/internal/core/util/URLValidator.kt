/*
 * Checks URL strings with Android's URLUtil.isValidUrl behind ValidatesUrlContract.
 */
package com.melvinia.beacon.internal.core.util

import android.webkit.URLUtil

internal class URLValidator : ValidatesUrlContract {
    override fun isUrlValid(url: String): Boolean {
        return URLUtil.isValidUrl(url)
    }
}
