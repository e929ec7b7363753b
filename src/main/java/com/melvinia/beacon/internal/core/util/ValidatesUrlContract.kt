/*
 * A single check on whether a URL string is valid.
 */
package com.melvinia.beacon.internal.core.util

interface ValidatesUrlContract {
    fun isUrlValid(url: String): Boolean
}
