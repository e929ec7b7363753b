/*
 * Final class with no fields or methods, so it carries no configuration values.
 */
package com.melvinia.beacon.network.config;

public final class OkHttpConfig {
}
