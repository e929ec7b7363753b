/*
 * Feeds a spinner from its own copy of a country list, using two layouts: one for the closed
 * spinner and one for the open drop-down. getView shows only the label, or the spinner_choose
 * string when the label is empty. getDropDownView shows the label and the dial code prefixed with
 * "+". Each inflated view stores its holder in its tag, so a recycled view reuses the holder
 * instead of finding its subviews again, and item ids are plain positions.
 */
package com.bravirio.de.gui.fragments.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.model.Country;
import com.bravirio.de.sip.R;

import java.util.ArrayList;

public class CountrySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    /**
     * Filled once in the constructor by copying the given list, so later changes to the caller's
     * list do not reach the spinner.
     */
    private final ArrayList<Country> countries = new ArrayList<>();
    private Context context;

    public CountrySpinnerAdapter(Context cx, ArrayList<Country> list) {
        context = cx;
        countries.addAll(list);
    }

    @Override
    public Country getItem(int position) {
        return countries.get(position);
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        DropDownViewHolder dropDownViewHolder;
        Country item = getItem(position);

        if (convertView == null) {
            view = View.inflate(context, R.layout.adapter_country_spinner_overlay, null);
            dropDownViewHolder = new DropDownViewHolder(view);
        } else {
            view = convertView;
            dropDownViewHolder = (DropDownViewHolder) view.getTag();
        }

        if (item != null) {
            if (Helpers.isNotEmpty(item.label)) {
                dropDownViewHolder.label.setText(item.label);
            } else {
                dropDownViewHolder.label.setText("");
            }
            // A dial code of "49", for example, shows as "+49". An empty dial code leaves
            // codeLabel as it was, which on a recycled view means earlier text.
            if (Helpers.isNotEmpty(item.dialCode)) {
                dropDownViewHolder.codeLabel.setText("+" + item.dialCode);
            }
        }
        // For a new view this tag is what lets the else branch above find the holder on the next
        // call; for a recycled view it stores the same holder again.
        view.setTag(dropDownViewHolder);
        return view;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        SpinnerViewHolder spinnerViewHolder;
        Country item = getItem(position);

        if (convertView == null) {
            view = View.inflate(context, R.layout.adapter_country_spinner, null);
            spinnerViewHolder = new SpinnerViewHolder(view);
        } else {
            view = convertView;
            spinnerViewHolder = (SpinnerViewHolder) view.getTag();
        }

        if (item != null) {
            if (Helpers.isNotEmpty(item.label)) {
                spinnerViewHolder.label.setText(item.label);
            } else {
                // A country with an empty label shows the choose prompt in the closed spinner,
                // while its drop-down row gets blank text.
                spinnerViewHolder.label.setText(context.getString(R.string.spinner_choose));
            }
        }
        view.setTag(spinnerViewHolder);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    class DropDownViewHolder {

        public TextView label;
        public TextView codeLabel;

        public DropDownViewHolder(View view) {
            label = (TextView) view.findViewById(R.id.tvSpinnerOptions);
            codeLabel = (TextView) view.findViewById(R.id.tvSpinnerOptionsCountryCode);
        }
    }

    class SpinnerViewHolder {

        public TextView label;

        public SpinnerViewHolder(View view) {
            label = (TextView) view.findViewById(R.id.tvSpinner);
        }
    }
}
