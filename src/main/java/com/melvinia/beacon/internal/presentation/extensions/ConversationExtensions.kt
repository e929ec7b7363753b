package com.melvinia.beacon.internal.presentation.extensions

import com.melvinia.beacon.internal.data.extensions.parseToOffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.time.format.FormatStyle

/**
 * A thread's creation time (ISO 8601) as the date a conversation without subject is titled with.
 */
fun String.formatForConversationTitle(): String = try {
    parseToOffsetDateTime().format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
} catch (e: DateTimeParseException) {
    this
}
