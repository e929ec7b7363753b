/*
 * Adapts a no-argument function into an animator listener, running it when the animation ends and
 * also when it is cancelled.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class ActionAnimatorListener(
    private val action: () -> Unit
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        action.invoke()
    }

    override fun onAnimationCancel(animation: Animator?) {
        action.invoke()
    }
}
