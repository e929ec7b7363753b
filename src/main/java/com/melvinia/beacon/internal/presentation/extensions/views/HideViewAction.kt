/*
 * A function object that runs an optional extra action and then hides view, with invisibleOnly
 * choosing setInvisible over hideView.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.view.View

internal class HideViewAction(
    private val view: View,
    private val action: (() -> Unit)?,
    private val invisibleOnly: Boolean
) : () -> Unit {
    override fun invoke() {
        action?.invoke()
        if (invisibleOnly) {
            view.setInvisible()
        } else {
            view.hideView()
        }
    }
}
