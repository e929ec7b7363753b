/*
 * Adapts up to three optional lambdas to a TextWatcher and passes each callback's arguments
 * through unchanged. A null lambda makes its callback do nothing. addTextWatcher in ViewExtensions
 * builds and registers these objects and returns them to its callers.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.text.Editable
import android.text.TextWatcher

internal class TextWatcherCallbacks(
    private val beforeTextAction: ((CharSequence, Int, Int, Int) -> Unit)?,
    private val onTextChangedAction: ((CharSequence, Int, Int, Int) -> Unit)?,
    private val afterTextChangedAction: ((Editable) -> Unit)?
) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        afterTextChangedAction?.invoke(s)
    }

    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        beforeTextAction?.invoke(s, start, count, after)
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        onTextChangedAction?.invoke(s, start, before, count)
    }
}
