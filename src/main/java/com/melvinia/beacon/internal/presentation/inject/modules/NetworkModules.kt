/*
 * Builds one shared OkHttp client, one Retrofit on top of it and the API service from that
 * Retrofit. provideApiClient then adds ApiClient, which is also served as BeaconApi.
 */
package com.melvinia.beacon.internal.presentation.inject.modules

import com.melvinia.beacon.data.cookie.SessionCookieStorer
import com.melvinia.beacon.data.remote.BeaconApi
import com.melvinia.beacon.internal.core.api.cookie.CookieInterceptor
import com.melvinia.beacon.internal.data.remote.ApiClient
import com.melvinia.beacon.internal.data.remote.BeaconApiService
import com.melvinia.beacon.internal.data.remote.BeaconHeadersInterceptor
import com.melvinia.beacon.internal.data.remote.SessionCookieInterceptor
import com.melvinia.beacon.network.config.ApiConfig
import com.melvinia.beacon.network.config.MoshiJsonConverter
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import retrofit2.Retrofit

/**
 * OkHttp (device/customer headers, help-docs cookies sent and kept) and Retrofit with the SDK's
 * Moshi, against ApiConfig's base URL.
 */
val networkModule = module {
    single { SessionCookieStorer(get()) }
    // Application interceptors run in the order they are added, so the headers are set before the
    // two cookie interceptors see the request.
    single {
        OkHttpClient.Builder()
            .addInterceptor(BeaconHeadersInterceptor(get()))
            .addInterceptor(CookieInterceptor(get()))
            .addInterceptor(SessionCookieInterceptor(get()))
            .build()
    }
    single {
        Retrofit.Builder()
            .baseUrl(ApiConfig.getBaseUrl())
            .client(get())
            .addConverterFactory(MoshiJsonConverter.getConverterFactory())
            .build()
    }
    // Retrofit generates the service implementation once; ChatModules creates its chat service
    // from this same Retrofit.
    single { get<Retrofit>().create(BeaconApiService::class.java) }
}

/**
 * This is a function, so each call returns a new module holding these definitions.
 */
fun provideApiClient() = module {
    single { ApiClient(get(), get(), androidContext().contentResolver) }
    // Returns the ApiClient single itself, so both types share one instance.
    single<BeaconApi> { get<ApiClient>() }
}
