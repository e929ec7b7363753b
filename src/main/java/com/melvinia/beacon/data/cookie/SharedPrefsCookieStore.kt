/*
 * Persists the session and visit cookie values in private SharedPreferences and rebuilds a Cookie
 * header from them. Values come in through setSessionId and setVisitId, as SessionCookieStorer
 * calls them, and are read back by getCookieHeader and hasSession. The cookie names here must
 * match those in SessionCookieStorer.
 */
package com.melvinia.beacon.data.cookie

import android.content.Context
import com.melvinia.beacon.internal.core.api.cookie.CookieDatastore
import com.melvinia.beacon.internal.data.extensions.getStringOrEmpty

class SharedPrefsCookieStore(context: Context) : CookieDatastore {
    private val prefs = context.getSharedPreferences("com.melvinia.beacon.cookie_prefs", Context.MODE_PRIVATE)
    /**
     * Both cookies are always written, for example
     * "beacon_docs_session_id=abc;beacon_docs_visit=xyz". An unset value puts whatever
     * getStringOrEmpty returns after the '='.
     */
    override fun getCookieHeader(): String {
        return buildString {
            append("$SESSION_ID_COOKIE_NAME=")
            append(prefs.getStringOrEmpty(SESSION_ID_KEY))
            append(";$VISITED_COOKIE_NAME=")
            append(prefs.getStringOrEmpty(DOCS_VISIT_KEY))
        }
    }

    /**
     * True if either of the two values is stored.
     */
    override fun hasSession(): Boolean =
        prefs.getStringOrEmpty(DOCS_VISIT_KEY).isNotEmpty() ||
            prefs.getStringOrEmpty(SESSION_ID_KEY).isNotEmpty()

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background.
     */
    override fun setVisitId(value: String) {
        prefs.edit().putString(DOCS_VISIT_KEY, value).apply()
    }

    override fun setSessionId(value: String) {
        prefs.edit().putString(SESSION_ID_KEY, value).apply()
    }

    private companion object {
        const val SESSION_ID_COOKIE_NAME = "beacon_docs_session_id"
        const val VISITED_COOKIE_NAME = "beacon_docs_visit"
        const val DOCS_VISIT_KEY = "com.melvinia.beacon.DOCS_VISIT"
        const val SESSION_ID_KEY = "com.melvinia.beacon.DOCS_SESSION_ID"
    }
}
