/*
 * Click listener that opens PurchaseSelection, building the intent from the owning RatesFragment's
 * appContext and starting it through that fragment, which must be attached.
 */
package com.bravirio.de.gui.fragments;

import android.content.Intent;
import android.view.View;

import com.bravirio.de.gui.fragments.activities.PurchaseSelection;

class PurchaseSelectionLauncher implements View.OnClickListener
{
    final RatesFragment     owner;

    PurchaseSelectionLauncher(RatesFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onClick(View v)
    {
        Intent intent = new Intent(owner.appContext, PurchaseSelection.class);
        owner.startActivity(intent);
    }
}
