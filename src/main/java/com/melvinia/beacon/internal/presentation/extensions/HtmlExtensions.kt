package com.melvinia.beacon.internal.presentation.extensions

import android.text.Spanned
import androidx.core.text.HtmlCompat

/**
 * A message body as the help desk sends it (HTML), as text with its paragraphs kept.
 */
fun String.fromHtml(): Spanned? = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_LEGACY)

/**
 * A title as the help desk sends it (HTML), with block elements joined by single line breaks.
 */
fun String.fromHtmlCompact(): Spanned? = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)

/**
 * Plain text (not HTML) with its web addresses, e-mail addresses and phone numbers made links.
 */
fun String.linkifyWithoutFromHtml(): Spanned {
    val text = android.text.SpannableString(this)
    android.text.util.Linkify.addLinks(text, android.text.util.Linkify.ALL)
    return text
}
