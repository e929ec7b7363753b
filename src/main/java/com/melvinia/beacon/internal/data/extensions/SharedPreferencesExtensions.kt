package com.melvinia.beacon.internal.data.extensions

import android.content.SharedPreferences
import android.util.Patterns

/**
 * A stored null also falls back to default.
 */
fun SharedPreferences.getStringOrEmpty(key: String, default: String = ""): String =
    getString(key, default) ?: default

/**
 * apply() returns before the write reaches disk.
 */
fun SharedPreferences.saveStringPreference(key: String, value: String) {
    edit().putString(key, value).apply()
}

/**
 * Matches the whole string against Android's e-mail pattern.
 */
val String.isValidEmail: Boolean
    get() = Patterns.EMAIL_ADDRESS.matcher(this).matches()
