/*
 * Finishes opening the search bar in ContactListFragment after the title's fade-out ends: it swaps
 * title for search layout and fades the search bar in.
 */
package com.bravirio.de.gui.fragments;

import android.view.animation.Animation;

class SearchExpandListener implements Animation.AnimationListener {

    final ContactListFragment fragment;

    SearchExpandListener(ContactListFragment instance) {
        fragment = instance;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.activityTitleLayout.setVisibility(8);
        fragment.searchLayout.setVisibility(0);
        // The title's fade-in animation is reused here, the same one SearchCollapseListener plays
        // on the title.
        fragment.searchLayout.startAnimation(fragment.titleFadeInAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation paramAnimation) {
    }

    @Override
    public void onAnimationStart(Animation paramAnimation) {
    }
}
