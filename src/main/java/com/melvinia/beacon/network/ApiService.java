/*
 * Generic interface with no members, typed by a service class, and returned by
 * ApiProvider.createService.
 */
package com.melvinia.beacon.network;

public interface ApiService<T> {
}
