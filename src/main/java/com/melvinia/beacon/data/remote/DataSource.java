/*
 * Two-valued marker, CACHE or REMOTE, naming which source a value is taken from.
 */
package com.melvinia.beacon.data.remote;

public enum DataSource {
    CACHE,
    REMOTE
}
