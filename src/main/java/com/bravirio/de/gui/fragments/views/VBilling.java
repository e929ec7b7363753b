/*
 * Custom layout that shows a billing-address form, fills it from customer details delivered by
 * message, and submits the edited details. The constructor inflates the form and gives the title,
 * account-type and country spinners PairSpinnerAdapter instances, which map a code that is sent to
 * a label that is shown. It also starts CountryListLoader on a separate thread. Results arrive as
 * messages to BillingHandler, which fills the form, shows an error dialog or confirms a saved
 * update. updateTaxVisibility shows the company and tax-number fields only for business accounts
 * in a listed country, and onClick sends those two fields only while they are visible. Tax numbers
 * are shown without their country prefix and sent with it.
 */
package com.bravirio.de.gui.fragments.views;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;

import com.bravirio.de.api.request.UpdateAddressRequest;
import com.bravirio.de.core.EventCode;
import com.bravirio.de.errors.ApiException;
import com.bravirio.de.gui.dialogs.ErrorDialog;
import com.bravirio.de.gui.fragments.AccountFragment;
import com.bravirio.de.json.entities.APIErrorEntry;
import com.bravirio.de.model.CustomerDetails;
import com.bravirio.de.tasks2.UpdateBillingAddressTask;
import com.bravirio.de.sip.R;
import com.bravirio.de.widgets.MaterialEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

public class VBilling extends RelativeLayout implements View.OnClickListener {
    /**
     * Kept for dialogs, toasts and the update request. The adapters cast it to Activity, so the
     * view must be created with an Activity context.
     */
    Context context;
    /**
     * Country codes for which a business account gets the tax-number and company fields; the
     * selected country code is upper-cased before it is matched against them.
     */
    private static final String[] COUNTRY_CODES = {
            "AT",
            "BE",
            "BG",
            "CH",
            "CY",
            "CZ",
            "DE",
            "DK",
            "EE",
            "EL",
            "ES",
            "FI",
            "FR",
            "GB",
            "HR",
            "HU",
            "IE",
            "IT",
            "LT",
            "LU",
            "LV",
            "MT",
            "NL",
            "PL",
            "PT",
            "RO",
            "SE",
            "SI",
            "SK"
    };
    /**
     * Created with the no-argument Handler constructor while the view is being built, so it binds
     * to that thread's Looper and its messages are handled on that thread.
     */
    BillingHandler handler = new BillingHandler(this);
    private AppCompatSpinner titleSpinner;
    private MaterialEditText firstNameField;
    private MaterialEditText lastNameField;
    private MaterialEditText streetField;
    private MaterialEditText streetNumberField;
    private MaterialEditText cityField;
    private MaterialEditText postalCodeField;
    private MaterialEditText companyNameField;
    Spinner countrySpinner;
    private Spinner accountTypeSpinner;
    private MaterialEditText taxNumberField;
    private TextView taxCountryView;
    private LinearLayout taxLayout;
    private Button submitButton;

    public VBilling(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;

        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the root's layout params are not applied; addView below
        // supplies explicit ones.
        View view = layoutInflater.inflate(R.layout.view_edit_billing_address,
                null);

        titleSpinner = (AppCompatSpinner) view.findViewById(R.id.spinnerTitle);
        firstNameField = (MaterialEditText) view.findViewById(R.id.etFirstName);
        lastNameField = (MaterialEditText) view.findViewById(R.id.etLastName);
        streetField = (MaterialEditText) view.findViewById(R.id.etStreet);
        streetNumberField = (MaterialEditText) view.findViewById(R.id.etStreetNumber);
        cityField = (MaterialEditText) view.findViewById(R.id.etCity);
        postalCodeField = (MaterialEditText) view.findViewById(R.id.etPostalCode);
        companyNameField = (MaterialEditText) view.findViewById(R.id.etCompanyName);
        countrySpinner = (Spinner) view.findViewById(R.id.spinnerCountry);
        accountTypeSpinner = (Spinner) view.findViewById(R.id.spinnerAccountType);
        taxNumberField = (MaterialEditText) view.findViewById(R.id.etTaxNumber);
        taxCountryView = (TextView) view.findViewById(R.id.tvTaxCountry);
        taxLayout = (LinearLayout) view.findViewById(R.id.llTaxLayout);
        submitButton = (Button) view.findViewById(R.id.btBilling);

        submitButton.setOnClickListener(this);

        // Each pair is (code sent to the server, label shown). The first entry, with an empty
        // code, is a prompt and is never sent, because onClick skips empty codes.
        ArrayList<Pair<String, String>> titleOptions = new ArrayList<>();
        titleOptions.add(new Pair<>("", context.getString(R.string.kTitle)));
        titleOptions.add(new Pair<>("f", context.getString(R.string.kMsTitle)));
        titleOptions.add(new Pair<>("m", context.getString(R.string.kMrTitle)));
        titleSpinner.setAdapter(new PairSpinnerAdapter(context, titleOptions));

        ArrayList<Pair<String, String>> accountOptions = new ArrayList<>();
        accountOptions.add(new Pair<>("", context.getString(R.string.kAccountType)));
        accountOptions.add(new Pair<>("residential", context.getString(R.string.kAccountTypePersonal)));
        accountOptions.add(new Pair<>("business", context.getString(R.string.kAccountTypeBusiness)));
        accountTypeSpinner.setAdapter(new PairSpinnerAdapter(context, accountOptions));

        AdapterView.OnItemSelectedListener listener = new BillingSpinnerListener(this);

        accountTypeSpinner.setOnItemSelectedListener(listener);
        // The country adapter starts with no items. CountryListLoader fills it on its own thread
        // and then fetches the existing address, so the address's country finds its entry. The
        // handler reacts to BILLING_ADDRESS_OK and BILLING_ADDRESS_NOK.
        PairSpinnerAdapter pairSpinnerAdapter = new PairSpinnerAdapter(context);
        countrySpinner.setAdapter(pairSpinnerAdapter);
        countrySpinner.setOnItemSelectedListener(listener);
        Thread thread = new Thread(new CountryListLoader(this));
        thread.start();

        // -1 is MATCH_PARENT for both dimensions, so the inflated form fills this layout.
        addView(view, -1, -1);
    }

    /**
     * Copies only non-empty fields, so blank values in the response leave the form's current text
     * in place. Spinner selections go through indexOf, which falls back to position 0 for an
     * unknown code; for title and account type, that position is the prompt entry.
     */
    static void fillFromResponse(VBilling vBilling, CustomerDetails billingAddressResponse) {

        if (billingAddressResponse.getFirstName() != null && !billingAddressResponse.getFirstName().isEmpty()) {
            vBilling.firstNameField.setText(billingAddressResponse.getFirstName());
        }
        if (billingAddressResponse.getLastName() != null && !billingAddressResponse.getLastName().isEmpty()) {
            vBilling.lastNameField.setText(billingAddressResponse.getLastName());
        }
        if (billingAddressResponse.getStreet() != null && !billingAddressResponse.getStreet().isEmpty()) {
            vBilling.streetField.setText(billingAddressResponse.getStreet());
        }
        if (billingAddressResponse.getStreetNumber() != null && !billingAddressResponse.getStreetNumber().isEmpty()) {
            vBilling.streetNumberField.setText(billingAddressResponse.getStreetNumber());
        }
        if (billingAddressResponse.getCity() != null && !billingAddressResponse.getCity().isEmpty()) {
            vBilling.cityField.setText(billingAddressResponse.getCity());
        }
        if (billingAddressResponse.getPostalCode() != null && !billingAddressResponse.getPostalCode().isEmpty()) {
            vBilling.postalCodeField.setText(billingAddressResponse.getPostalCode());
        }
        if (billingAddressResponse.getCompanyName() != null && !billingAddressResponse.getCompanyName().isEmpty()) {
            vBilling.companyNameField.setText(billingAddressResponse.getCompanyName());
        }
        if (billingAddressResponse.getGender() != null && !billingAddressResponse.getGender().isEmpty()) {
            vBilling.titleSpinner.setSelection(((PairSpinnerAdapter) vBilling.titleSpinner.getAdapter()).indexOf(billingAddressResponse.getGender()));
        }
        if (billingAddressResponse.getCountry() != null && !billingAddressResponse.getCountry().isEmpty()) {
            // The country is matched against whatever the country adapter holds at this moment;
            // when there is no match, indexOf yields 0.
            vBilling.countrySpinner.setSelection(((PairSpinnerAdapter) vBilling.countrySpinner.getAdapter()).indexOf(billingAddressResponse.getCountry()));
        }
        if (billingAddressResponse.getAccountType() != null && !billingAddressResponse.getAccountType().isEmpty()) {
            vBilling.accountTypeSpinner.setSelection(((PairSpinnerAdapter) vBilling.accountTypeSpinner.getAdapter()).indexOf(billingAddressResponse.getAccountType()));
        }
        // The tax number is split only when a country is also present, because the country is the
        // prefix shown in taxCountryView.
        if (billingAddressResponse.getTaxNumber() != null && !billingAddressResponse.getTaxNumber().isEmpty() && billingAddressResponse.getCountry() != null && !billingAddressResponse.getCountry().isEmpty()) {
            vBilling.taxCountryView.setText(billingAddressResponse.getCountry());
            // Only the tax number is upper-cased, not the country. Example: country DE with tax
            // number de123456789 shows DE in the prefix view and 123456789 in the field; a number
            // without the prefix is shown whole.
            if (billingAddressResponse.getTaxNumber().toUpperCase().startsWith(billingAddressResponse.getCountry())) {
                vBilling.taxNumberField.setText(billingAddressResponse.getTaxNumber().substring(billingAddressResponse.getCountry().length()));
            } else {
                vBilling.taxNumberField.setText(billingAddressResponse.getTaxNumber());
            }
        }
    }

    /**
     * Reads the current selection of both spinners. The tax and company fields appear only when
     * the account code is business and the upper-cased country code is in COUNTRY_CODES. Example:
     * business with de shows them with prefix DE, while residential with de, or business with an
     * unlisted country, hides both.
     */
    static void updateTaxVisibility(VBilling vBilling) {
        Pair<String, String> accountType = ((PairSpinnerAdapter) vBilling.accountTypeSpinner.getAdapter()).getPair(vBilling.accountTypeSpinner.getSelectedItemPosition());
        Pair<String, String> country = ((PairSpinnerAdapter) vBilling.countrySpinner.getAdapter()).getPair(vBilling.countrySpinner.getSelectedItemPosition());
        if (accountType.first.equals("business") && Arrays.asList(COUNTRY_CODES).contains(country.first.toUpperCase())) {
            vBilling.taxLayout.setVisibility(View.VISIBLE);
            // The prefix is refreshed each time the fields are shown, so it follows the country.
            // Hiding leaves the old text, which onClick ignores because it checks visibility.
            vBilling.taxCountryView.setText(country.first.toUpperCase());
            vBilling.companyNameField.setVisibility(View.VISIBLE);
        } else {
            vBilling.taxLayout.setVisibility(View.GONE);
            vBilling.companyNameField.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a CustomerDetails from the form, leaving any empty field or empty spinner code unset,
     * and runs UpdateBillingAddressTask on the thread-pool executor with the handler so the
     * outcome reaches BillingHandler.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btBilling) {
            CustomerDetails customerDetails = new CustomerDetails();
            if(!firstNameField.getText().toString().isEmpty()) {
                customerDetails.setFirstName(firstNameField.getText().toString());
            }
            if(!lastNameField.getText().toString().isEmpty()) {
                customerDetails.setLastName(lastNameField.getText().toString());
            }
            if(!streetField.getText().toString().isEmpty()) {
                customerDetails.setStreet(streetField.getText().toString());
            }
            if(!streetNumberField.getText().toString().isEmpty()) {
                customerDetails.setStreetNumber(streetNumberField.getText().toString());
            }
            if(!cityField.getText().toString().isEmpty()) {
                customerDetails.setCity(cityField.getText().toString());
            }
            if(!postalCodeField.getText().toString().isEmpty()) {
                customerDetails.setPostalCode(postalCodeField.getText().toString());
            }
            // Company name and tax number are sent only while the tax section is visible, so
            // values typed before switching to residential or an unlisted country are dropped.
            if(taxLayout.getVisibility() == View.VISIBLE && !companyNameField.getText().toString().isEmpty()) {
                customerDetails.setCompanyName(companyNameField.getText().toString());
            }
            if(taxLayout.getVisibility() == View.VISIBLE && !taxNumberField.getText().toString().isEmpty()) {
                // The prefix is put back in front of the number, reversing the stripping in
                // fillFromResponse: DE and 123456789 are sent as DE123456789.
                customerDetails.setTaxNumber(taxCountryView.getText().toString() + taxNumberField.getText().toString());
            }
            Pair<String, String> title = ((PairSpinnerAdapter) titleSpinner.getAdapter()).getPair(titleSpinner.getSelectedItemPosition());
            if(title.first != null && !title.first.isEmpty()) {
                customerDetails.setGender(title.first);
            }
            Pair<String, String> country = ((PairSpinnerAdapter) countrySpinner.getAdapter()).getPair(countrySpinner.getSelectedItemPosition());
            if(country.first != null && !country.first.isEmpty()) {
                customerDetails.setCountry(country.first);
            }
            Pair<String, String> accountType = ((PairSpinnerAdapter) accountTypeSpinner.getAdapter()).getPair(accountTypeSpinner.getSelectedItemPosition());
            if(accountType.first != null && !accountType.first.isEmpty()) {
                customerDetails.setAccountType(accountType.first);
            }
            AsyncTask<Void, Void, Boolean> task = new UpdateBillingAddressTask(handler, new UpdateAddressRequest(context, customerDetails), context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Adapter over a list of (code, label) pairs. It overrides getCount, getView and
     * getDropDownView, so the layout passed to super is not used for rows and the items list is
     * the only data source.
     */
    public class PairSpinnerAdapter extends ArrayAdapter {
        private Activity activity;

        private ArrayList<Pair<String, String>> items;
        public PairSpinnerAdapter(Context context, ArrayList<Pair<String, String>> items) {
            super(context, R.layout.list_item_text);
            // This cast throws unless the context is an Activity; the Activity's inflater builds
            // the rows.
            activity = (Activity) context;
            this.items = items;
        }

        /**
         * Linear search by code using equals, where the first match wins. A missing or null code
         * returns 0 rather than -1.
         */
        public int indexOf(String entry) {
            for(int i = 0; i < items.size(); i++) {
                if(items.get(i).first.equals(entry)) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Throws for a position outside the list, for example -1 when a spinner has nothing
         * selected.
         */
        public Pair<String, String> getPair(int position) {
            return items.get(position);
        }

        /**
         * Replaces the whole list and notifies observers, so the spinner redraws with the new
         * count and labels.
         */
        public void setItems(ArrayList<Pair<String, String>> items) {
            this.items = items;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * A new row is inflated on every call and convertView is ignored; each row shows only the
         * pair's label.
         */
        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            View view = layoutInflater.inflate(R.layout.adapter_country_spinner_overlay, parent, false);

            TextView textEntry = (TextView) view.findViewById(R.id.tvSpinnerOptions);

            textEntry.setText(items.get(position).second);
            return view;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The closed spinner uses a different layout from the drop-down rows, but shows the
            // same label.
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            TextView textEntry = (TextView) layoutInflater.inflate(R.layout.adapter_country_spinner, parent, false);
            textEntry.setText(items.get(position).second);
            return textEntry;
        }

        /**
         * Starts with an empty list, as the country adapter does until setItems supplies entries.
         */
        public PairSpinnerAdapter(Context context) {
            super(context, R.layout.list_item_text);
            activity = (Activity) context;
            items = new ArrayList<>();
        }
    }

    /**
     * Holds the view only weakly, so a queued message does not keep a removed view alive; once the
     * view is collected, messages are dropped.
     */
    static class BillingHandler extends Handler {
        WeakReference<VBilling> billingRef;

        BillingHandler(VBilling vBilling) {
            billingRef = new WeakReference<>(vBilling);
        }

        @Override
        public void handleMessage(Message msg) {
            VBilling vBilling = billingRef.get();
            // A message is acted on only when Helpers.isNonNegative accepts msg.what and the view
            // still exists.
            if (com.bravirio.de.utils.Helpers.isNonNegative(msg.what) && vBilling != null) {

                EventCode code = EventCode.fromCode(msg.what);
                String tag = AccountFragment.TAG;
                String logMessage = "HANDLER MESSAGE RECEIVED: " + code;
                switch (code) {
                    case BILLING_ADDRESS_OK:
                        // For this code, msg.obj must be a CustomerDetails.
                        fillFromResponse(vBilling, ((CustomerDetails) msg.obj)); break;
                    // For this code, msg.obj must be an ApiException, and the dialog text comes
                    // from its first error. A message containing "not a valid VAT" gets the
                    // localized invalid-tax-number text, and any other non-empty message is shown
                    // as it is. With no errors, or a null or empty message, the dialog shows the
                    // literal Error.
                    case BILLING_ADDRESS_NOK: {
                        ApiException exception = (ApiException) msg.obj;
                        if(exception.getErrors().size() > 0 && ((APIErrorEntry) exception.getErrors().get(0)).getMessage() != null && ((APIErrorEntry) exception.getErrors().get(0)).getMessage().contains("not a valid VAT")) {
                            ErrorDialog ed = new ErrorDialog(vBilling.context, vBilling.getResources().getString(R.string.kInvalidTaxNumber));
                            ed.buildDialog();
                            ed.show();
                        } else if(exception.getErrors().size() > 0 && ((APIErrorEntry) exception.getErrors().get(0)).getMessage() != null && !((APIErrorEntry) exception.getErrors().get(0)).getMessage().isEmpty()) {
                            ErrorDialog ed = new ErrorDialog(vBilling.context, ((APIErrorEntry) exception.getErrors().get(0)).getMessage());
                            ed.buildDialog();
                            ed.show();
                        } else {
                            ErrorDialog ed = new ErrorDialog(vBilling.context, "Error");
                            ed.buildDialog();
                            ed.show();
                        }
                    } break;
                    case UPDATE_BILLING_ADDRESS_OK:
                        // Confirms a saved update with a toast; the form is not refilled.
                        Toast.makeText(vBilling.context, vBilling.context.getString(R.string.kUpdateSuccessful), Toast.LENGTH_SHORT).show();
                        break;
                    // Any other event code is ignored.
                    default:
                        break;
                }
            }
        }
    }
}
