/*
 * Country adapter whose getCount and getItem read only its own items list, filled by setItems, not
 * the list given to the superclass constructor. It reports zero rows until setItems accepts a
 * list.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.content.Context;

import com.bravirio.de.model.Country;

import java.util.ArrayList;

public class ItemListAdapter extends CountrySpinnerAdapter {
    private ArrayList<Country> items = new ArrayList<Country>();

    public ItemListAdapter(Context cxt, ArrayList<Country> countries) {
        super(cxt, countries);
    }

    @Override
    public Country getItem(int position) {
        if (position >= getCount() || position < 0) {
            return null;
        }

        return items.get(position);
    }

    public void setItems(ArrayList<Country> items) {
        // A list that fails isNotEmptyList is ignored and the earlier items stay. An accepted list
        // is kept by reference.
        if (com.bravirio.de.utils.Helpers.isNotEmptyList(items)) {
            this.items = items;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
