package com.melvinia.beacon.internal.data.extensions

import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter

/**
 * The API's dates are ISO-8601 with an offset, e.g. 2024-05-01T10:15:30Z.
 */
internal fun String.parseToOffsetDateTime(): OffsetDateTime =
    OffsetDateTime.parse(this, DateTimeFormatter.ISO_OFFSET_DATE_TIME)

internal fun OffsetDateTime.formatToApi(): String = format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
