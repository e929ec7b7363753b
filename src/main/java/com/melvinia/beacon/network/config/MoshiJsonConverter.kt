/*
 * Builds one shared Moshi instance from the core adapters plus Kotlin reflection and offers it in
 * two forms: a Retrofit converter factory, and TypedAdapter objects that read and write one type
 * from JSON strings or Okio sources. That type can be plain or parameterized. Each TypedAdapter
 * resolves its JsonAdapter once, at construction, and reuses it for every call.
 */
package com.melvinia.beacon.network.config

import com.melvinia.beacon.internal.core.model.adapter.BeaconCoreMoshiAdapters
import com.melvinia.beacon.network.ApiProvider
import com.melvinia.beacon.network.ApiService
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import okio.BufferedSource
import retrofit2.Converter
import retrofit2.converter.moshi.MoshiConverterFactory
import java.io.IOException

object MoshiJsonConverter : ApiProvider {
    private val moshi = Moshi.Builder()
        .apply {
            BeaconCoreMoshiAdapters.get().forEach {
                add(it)
            }
            // Moshi tries factories in the order they were added, so the core adapters take
            // precedence and reflection serves only the types they do not handle.
            add(KotlinJsonAdapterFactory())
        }
        .build()

    private val converterFactory: Converter.Factory = MoshiConverterFactory.create(moshi)

    override fun getConverterFactory(): Converter.Factory = converterFactory

    fun <T> adapterFor(
        type: Class<T>,
        vararg typeArguments: Class<*>
    ): TypedAdapter<T> = TypedAdapter<T>(type, *typeArguments)

    override fun <T> createService(type: Class<T>): TypedAdapter<T> {
        return TypedAdapter(type)
    }

    class TypedAdapter<T>(type: Class<T>, vararg typeArguments: Class<*>) : ApiService<T> {
        private val adapter: JsonAdapter<T> =
            if (typeArguments.isEmpty()) {
                moshi.adapter(type)
            } else {
                // For example, Map with String and String resolves Map<String, String>; with no
                // type arguments the raw class is used.
                moshi.adapter(Types.newParameterizedType(type, *typeArguments))
            }

        /**
         * Returns null only for a JSON null; malformed input makes Moshi throw instead.
         */
        fun fromJson(json: String): T? = adapter.fromJson(json)

        @Throws(IOException::class)
        fun fromSource(source: BufferedSource): T? = adapter.fromJson(source)

        fun toJson(type: T): String = adapter.toJson(type)
    }
}
