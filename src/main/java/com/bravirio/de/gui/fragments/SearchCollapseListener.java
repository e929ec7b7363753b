/*
 * Finishes collapsing the search bar in ContactListFragment once its fade-out animation ends. It
 * changes the visibility of the search and title layouts, adds back toolbar items 6 and 11 that
 * toggleSearch(true) removed, and fades the title back in.
 */
package com.bravirio.de.gui.fragments;

import android.view.animation.Animation;

import com.bravirio.de.sip.R;

class SearchCollapseListener implements Animation.AnimationListener {

    final ContactListFragment fragment;

    SearchCollapseListener(ContactListFragment instance) {
        fragment = instance;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        fragment.searchLayout.setVisibility(8);
        // Re-adding items 6 and 11 here pairs with their removal in toggleSearch(true); running
        // this twice without a removal in between would add them again.
        fragment.mainActivity.binding.toolbar.getMenu().add(0, 6, 0, fragment.mainActivity.getString(R.string.ab_search)).setIcon(2131165203).setShowAsAction(2);
        fragment.mainActivity.binding.toolbar.getMenu().add(0, 11, 0, "Add contact").setIcon(2131165197).setShowAsAction(2);
        fragment.activityTitleLayout.setVisibility(0);
        fragment.activityTitleLayout.startAnimation(fragment.titleFadeInAnimation);
    }

    @Override
    public void onAnimationRepeat(Animation paramAnimation) {
    }

    @Override
    public void onAnimationStart(Animation paramAnimation) {
    }
}
