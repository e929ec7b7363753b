/*
 * Supplies Country entries to a Spinner, drawing the closed selection and the drop-down rows from
 * two different layouts. The constructor copies the given list into the adapter's own list, and
 * every lookup indexes that list by position. getView and getDropDownView inflate a layout only
 * when no recycled view is passed in, keep the found label in a holder stored as the view's tag,
 * and fill it from Country.label. When Helpers.isNotEmpty rejects the label, the two methods fall
 * back to different text.
 */
package com.bravirio.de.gui.adapter;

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

/**
 * CountryAdapter
 *
 */
public class CountryAdapter extends BaseAdapter implements SpinnerAdapter {

    //region Inner classes
    //-------------------------------------------

    class OptionViewHolder {
        public TextView label;

        /**
         * Looks up the drop-down label once, so a recycled row that carries this holder as its tag
         * skips findViewById.
         */
        public OptionViewHolder(View view) {
            label = (TextView)view.findViewById(R.id.tvSpinnerOptions);
        }
    }

    class SelectedViewHolder {
        public TextView label;

        /**
         * Does the same caching for the closed spinner's label, tvSpinner in the
         * adapter_country_spinner layout.
         */
        public SelectedViewHolder(View view) {
            label = (TextView)view.findViewById(R.id.tvSpinner);
        }
    }

    //endregion

    //region Variables
    //-------------------------------------------
    private Context context;
    /**
     * The adapter's own list. The constructor copies the caller's entries in, so later adds or
     * removals on the caller's list are not seen here.
     */
    private final ArrayList<Country> countries = new ArrayList<>();

    //endregion

    //region Public methods
    //-------------------------------------------
     public CountryAdapter(Context ctx, ArrayList<Country> list) {
        context = ctx;
        countries.addAll(list);
    }

    public Country getCountry(int position) {
        // Typed counterpart of getItem. An index outside 0..getCount()-1 throws
        // IndexOutOfBoundsException from ArrayList.get.
        return countries.get(position);
    }


    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        Country country = countries.get(position);

        View countryOption;
        OptionViewHolder optionViewHolder;

        if (convertView == null) {
            countryOption = View.inflate(context, R.layout.adapter_country_spinner_overlay_light, null);
            optionViewHolder = new OptionViewHolder(countryOption);
        } else {
            countryOption = convertView;
            // The cast assumes the recycled view came from this method, because getView tags its
            // views with the other holder type.
            optionViewHolder = (OptionViewHolder)countryOption.getTag();
        }

        // When the entry itself is null the text is not touched, so a recycled row keeps whatever
        // label it showed before.
        if (country != null) {
            // For drop-down rows, text is set only when Helpers.isNotEmpty accepts the label. Unlike getView,
            // there is no fallback text; the row is left blank.
            if (Helpers.isNotEmpty(country.label)) {
                optionViewHolder.label.setText(country.label);
            } else {
                optionViewHolder.label.setText("");
            }
        }

        // Needed for freshly inflated rows; for recycled rows it stores the same holder again.
        countryOption.setTag(optionViewHolder);

        return countryOption;
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift when the list changes; hasStableIds accordingly
        // returns false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Country country = countries.get(position);

        View countrySelected;
        SelectedViewHolder selectedViewHolder;

        if (convertView == null) {
            countrySelected = View.inflate(context, R.layout.adapter_country_spinner, null);
            selectedViewHolder = new SelectedViewHolder(countrySelected);
        } else {
            countrySelected = convertView;
            selectedViewHolder = (SelectedViewHolder)countrySelected.getTag();
        }

        if (country != null) {
            if (Helpers.isNotEmpty(country.label)) {
                selectedViewHolder.label.setText(country.label);
            } else {
                // Labels that Helpers.isNotEmpty rejects show the "choose" prompt in the closed spinner.
                selectedViewHolder.label.setText(context.getString(R.string.spinner_choose));
            }
        }

        countrySelected.setTag(selectedViewHolder);

        return countrySelected;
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

    //endregion
}
