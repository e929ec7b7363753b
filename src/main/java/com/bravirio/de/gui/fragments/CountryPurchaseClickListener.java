/*
 * Click listener for one rates row: a click opens the PurchasePackages activity with the row's
 * getCca3 value as the country-code extra. It reads appContext and activity from the owning
 * RatesFragment, so both must be set before the first click.
 */
package com.bravirio.de.gui.fragments;

import android.content.Intent;
import android.view.View;

import com.bravirio.de.core.IntentExtra;
import com.bravirio.de.gui.fragments.activities.PurchasePackages;
import com.bravirio.de.json.entities.RatesEntry;

class CountryPurchaseClickListener implements View.OnClickListener
{
    final RatesFragment     owner;
    final RatesEntry        entry;

    CountryPurchaseClickListener(RatesFragment owner, RatesEntry entry)
    {
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public void onClick(View v)
    {
        // Open the purchase packages of the selected country

        Intent intent = new Intent(owner.appContext, PurchasePackages.class);
        // The extra key comes from IntentExtra.toString(), so the receiving screen must read it
        // with that same key.
        intent.putExtra(IntentExtra.PURCHASE_PACKAGES_COUNTRY_CODE.toString(), entry.getCca3());

        owner.activity.startActivity(intent);
    }
}
