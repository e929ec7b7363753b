/*
 * Reads the Set-Cookie headers of an HTTP response and saves the session and visit cookie values
 * into a CookieDatastore, ignoring every other cookie.
 */
package com.melvinia.beacon.data.cookie

import com.melvinia.beacon.internal.core.api.cookie.CookieDatastore
import okhttp3.Response

class SessionCookieStorer(private val cookieDatastore: CookieDatastore) {

    fun storeSessionCookies(response: Response) {
        response.headers("Set-Cookie")
            .forEach { cookieHeader ->
                val (name, value) = cookieHeader
                    .split(";")
                    .first()
                    .split("=", limit = 2)

                when (name) {
                    SESSION_ID_COOKIE_NAME -> cookieDatastore.setSessionId(value)
                    VISITED_COOKIE_NAME -> cookieDatastore.setVisitId(value)
                }
            }
    }

    private companion object {
        const val SESSION_ID_COOKIE_NAME = "beacon_docs_session_id"
        const val VISITED_COOKIE_NAME = "beacon_docs_visit"
    }
}
