package com.melvinia.beacon.core.base;

/**
 * Adds no members; everything comes from the extended type.
 */
public interface BaseContract extends l.b.b.c_2 {
}
