/*
 * Keeps an animated vector drawable looping once this is registered as its end callback.
 */
package com.melvinia.beacon.internal.presentation.extensions.views

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat

/**
 * Starts the animated vector again once its animation has ended.
 */
internal class RestartingAnimationCallback(
    private val animatedVector: AnimatedVectorDrawableCompat,
    private val imageView: ImageView
) : Animatable2Compat.AnimationCallback() {

    override fun onAnimationEnd(drawable: Drawable?) {
        // Posting defers start to the view's message queue, so the end notification finishes
        // before the next run begins.
        imageView.post { animatedVector.start() }
    }
}
