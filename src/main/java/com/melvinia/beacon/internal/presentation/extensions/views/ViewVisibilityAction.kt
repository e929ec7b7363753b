/*
 * Function object that hides view, calling setInvisible when invisibleOnly is true and hideView
 * otherwise.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.view.View

internal class ViewVisibilityAction(private val invisibleOnly: Boolean, private val view: View) : () -> Unit {
    override fun invoke() {
        if (invisibleOnly) {
            view.setInvisible()
        } else {
            view.hideView()
        }
    }
}
