/*
 * Checks a Retrofit HTTP failure's status code against 404 or 409.
 */
package com.melvinia.beacon.internal.presentation.extensions

import retrofit2.HttpException

fun HttpException.is404() = code() == 404

fun HttpException.is409() = code() == 409
