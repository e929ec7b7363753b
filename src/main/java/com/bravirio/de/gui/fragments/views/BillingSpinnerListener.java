/*
 * Forwards every item selection on a spinner to VBilling.updateTaxVisibility for the billing view
 * given at construction, whatever position was chosen; clearing the selection does nothing.
 */
package com.bravirio.de.gui.fragments.views;

import android.view.View;
import android.widget.AdapterView;

/**
 * Notifies the billing view whenever a spinner item is selected.
 */
class BillingSpinnerListener implements AdapterView.OnItemSelectedListener {

    final VBilling billing;

    BillingSpinnerListener(VBilling billing) {
        this.billing = billing;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        VBilling.updateTaxVisibility(billing);
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

}
