/*
 * When the search fade-out ends, hides the search layout, rebuilds the toolbar menu with one
 * search item and fades the title back in, completing the hide half of the search toggle.
 */
package com.bravirio.de.gui.fragments;

import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;

import com.bravirio.de.sip.R;

class RatesSearchFadeOutListener implements Animation.AnimationListener {
    RatesSearchFadeOutListener(RatesFragment fragment) { this.fragment = fragment; }

    final RatesFragment fragment;

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.searchLayout.setVisibility(View.GONE);
        // Clearing first leaves exactly one search item; its id 15 is the one
        // setSearchVisible(true) removes again.
        fragment.toolbar.getMenu().clear();
        fragment.toolbar.getMenu().add(0, 15, 0, fragment.activity.getString(R.string.ab_search_rates)).
                setIcon(R.drawable.icon_search).
                setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        fragment.activityTitleLayout.setVisibility(View.VISIBLE);
        fragment.activityTitleLayout.startAnimation(fragment.fadeInAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
