package com.melvinia.beacon.internal.data.remote

import com.melvinia.beacon.BeaconDatastore
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Names the device and, once the app has given them, the customer's e-mail and signature.
 */
internal class BeaconHeadersInterceptor(private val datastore: BeaconDatastore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder().header("X-Beacon-Device-Id", datastore.installId)
        if (datastore.hasEmail()) request.header("X-Beacon-Customer-Email", datastore.email)
        if (datastore.signature.isNotEmpty()) request.header("X-Beacon-Signature", datastore.signature)
        return chain.proceed(request.build())
    }
}
