/*
 * Consumes every group click on the call list by returning true, so tapping a header never expands
 * or collapses it.
 */
package com.bravirio.de.gui.fragments;

import android.view.View;
import android.widget.ExpandableListView;

class GroupClickBlocker implements ExpandableListView.OnGroupClickListener
{
    GroupClickBlocker(CallListFragment callListFragment) {}

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
    {
        return true;
    }
}
