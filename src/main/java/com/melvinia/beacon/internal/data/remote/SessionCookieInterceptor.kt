package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.data.cookie.SessionCookieStorer
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Hands every response to the storer, which keeps the help-docs session cookies it sets.
 */
internal class SessionCookieInterceptor(private val storer: SessionCookieStorer) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(chain.request()).also { storer.storeSessionCookies(it) }
}
