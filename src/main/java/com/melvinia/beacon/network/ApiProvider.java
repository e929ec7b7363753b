/*
 * Supplies a Retrofit converter factory and creates a typed ApiService for a given class.
 */
package com.melvinia.beacon.network;

import retrofit2.Converter;

public interface ApiProvider {
    Converter.Factory getConverterFactory();

    <T> ApiService<T> createService(Class<T> cls);
}
