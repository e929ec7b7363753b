/*
 * Wraps a function as an animator listener whose cancel and end callbacks both run it, so the step
 * happens however the animation stops.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class CallbackAnimatorListener(
    private val action: () -> Unit
): AnimatorListenerAdapter() {

    override fun onAnimationCancel(animation: Animator?) {
        action.invoke()
    }

    override fun onAnimationEnd(animation: Animator) {
        action.invoke()
    }
}
