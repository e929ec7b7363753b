package com.melvinia.beacon.internal.presentation.extensions

/**
 * The first letters of the first two words, upper-cased ("Help Bot" gives "HB").
 */
fun String.initials(): String =
    split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }
