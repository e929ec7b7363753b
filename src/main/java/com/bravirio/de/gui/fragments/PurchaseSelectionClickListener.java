/*
 * Click listener that opens the PurchaseSelection activity, building its intent from the owning
 * RatesFragment's appContext.
 */
package com.bravirio.de.gui.fragments;

import android.content.Intent;
import android.view.View;

import com.bravirio.de.gui.fragments.activities.PurchaseSelection;

class PurchaseSelectionClickListener implements View.OnClickListener
{
    final RatesFragment     owner;

    PurchaseSelectionClickListener(RatesFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(owner.appContext, PurchaseSelection.class);
        // Started through the fragment rather than its activity, so the fragment must be attached
        // when the click arrives.
        owner.startActivity(intent);
    }
}
