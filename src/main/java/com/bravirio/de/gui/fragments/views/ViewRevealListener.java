/*
 * Animation listener that makes its view VISIBLE (0) when the animation ends; AnimatedMenuItem
 * uses it to show the queued number hint after its blink.
 */
package com.bravirio.de.gui.fragments.views;

import android.view.View;
import android.view.animation.Animation;

class ViewRevealListener implements Animation.AnimationListener {
    final View view;

    ViewRevealListener(AnimatedMenuItem parent, View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        view.setVisibility(0);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
