/*
 * Animator listener that calls showView on the given view when the animation ends or is cancelled,
 * so the view reappears either way.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

internal class ShowViewOnAnimationEnd(
    private val view: View
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        view.showView()
    }

    override fun onAnimationCancel(animation: Animator?) {
        view.showView()
    }
}
