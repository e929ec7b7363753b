/*
 * Runs an action when the keyboard sends the configured editor action id. When
 * allowSubmitWithEnter is set, an Enter key-down that arrives as IME_NULL also runs it. Returning
 * true marks the event as handled. Returning false lets the TextView apply its default handling.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

internal class EditorActionListener(
    private val actionId: Int,
    private val allowSubmitWithEnter: Boolean,
    private val action: () -> Unit
) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, submitAction: Int, event: KeyEvent?): Boolean {
        if (submitAction != actionId) {
            // Otherwise only a pressed Enter key submits, and only when allowed
            if (!allowSubmitWithEnter || submitAction != EditorInfo.IME_NULL) {
                return false
            }
            // Only an Enter key-down qualifies here, so a key-up or any other key leaves the event
            // unhandled.
            if (event!!.action != KeyEvent.ACTION_DOWN || event.keyCode != KeyEvent.KEYCODE_ENTER) {
                return false
            }
        }
        action.invoke()
        return true
    }
}
