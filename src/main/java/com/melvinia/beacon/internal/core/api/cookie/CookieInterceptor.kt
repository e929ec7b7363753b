/*
 * Adds the stored session cookie to each outgoing OkHttp request. When CookieDatastore reports a
 * session, the request is rebuilt with a Cookie header that replaces any existing one; otherwise
 * it proceeds unchanged.
 */
package com.melvinia.beacon.internal.core.api.cookie

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

internal class CookieInterceptor(
    private val cookieDatastore: CookieDatastore
) : Interceptor {

    private val cookieHeader: String = "Cookie"

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        return if (cookieDatastore.hasSession()) {
            val cookie = cookieDatastore.getCookieHeader()
            val newRequest: Request =
                request.newBuilder().header(cookieHeader, cookie).build()
            chain.proceed(newRequest)
        } else {
            chain.proceed(request)
        }
    }
}
