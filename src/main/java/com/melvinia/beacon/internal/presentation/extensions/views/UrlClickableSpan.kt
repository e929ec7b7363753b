/*
 * Clickable span that hands its URLSpan's url to urlHandler on click; a null handler makes clicks
 * do nothing.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View

internal class UrlClickableSpan(
    private val urlSpan: URLSpan,
    private val urlHandler: ((url: String) -> Unit)?
) : ClickableSpan() {
    override fun onClick(widget: View) {
        urlHandler?.invoke(urlSpan.url)
    }
}
