/*
 * When the title fade-out ends, hides the title, shows the search layout and starts the fragment's
 * shared fade-in on it, completing the show half of the search toggle.
 */
package com.bravirio.de.gui.fragments;

import android.view.View;
import android.view.animation.Animation;

class RatesListFadeOutListener implements Animation.AnimationListener {
    final RatesFragment fragment;

    RatesListFadeOutListener(RatesFragment fragment) { this.fragment = fragment; }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.activityTitleLayout.setVisibility(View.GONE);
        fragment.searchLayout.setVisibility(View.VISIBLE);
        fragment.searchLayout.startAnimation(fragment.fadeInAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
