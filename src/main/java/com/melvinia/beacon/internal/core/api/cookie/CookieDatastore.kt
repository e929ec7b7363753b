package com.melvinia.beacon.internal.core.api.cookie

/**
 * The help-docs session cookies the server hands out and wants back.
 */
interface CookieDatastore {
    fun getCookieHeader(): String
    fun hasSession(): Boolean
    fun setVisitId(value: String)
    fun setSessionId(value: String)
}
