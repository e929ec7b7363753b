/*
 * Prepares a PUT that updates the stored customer's billing address from a CustomerDetails object.
 * The constructor captures the customer id and auth token from the default shared preferences,
 * together with the address. buildBody then sets the path through Helpers.billingAddressPath and
 * turns the address into JSON. getPhone, getEmail, getAccountId and getToken return the method,
 * path, body and token, and the path and body stay null until buildBody has run.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;
import com.bravirio.de.model.CustomerDetails;

import org.json.JSONObject;

public class UpdateAddressRequest implements SettingsSource {
    public String authToken;
    private String customerId;
    private CustomerDetails address;
    private String path;
    private String body;

    public UpdateAddressRequest(Context context, CustomerDetails address) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		// If no id was stored, it is read as -1 and kept as the text "-1".
		customerId = String.valueOf(prefs.getInt("CUSTOMER_ID", -1));
        authToken = prefs.getString("AUTH_TOKEN", null);
        this.address = address;
    }

    @Override
    public String getPhone() {
        return HttpMethod.PUT.toString();
    }

    @Override
    public String getEmail() {
        return path;
    }

    @Override
    public String getAccountId() {
        return body;
    }

    @Override
    public String getToken() {
        return authToken;
    }

    /**
     * Either failed check throws before the path or body is assigned, so both keep their earlier
     * values.
     */
    public void buildBody() throws Exception {
        if (Helpers.isEmpty(customerId))
            throw new NullPointerException("UpdateAddressBuilder  - id can not be null");
        if(address == null)
            throw new NullPointerException("UpdateAddressBuilder  - address can not be null");
        path = Helpers.billingAddressPath(customerId);

        // Each field is added only when it is non-null and non-empty, so blank fields are left out
        // of the body instead of being sent as empty strings; an address with only city and
        // country set yields a body with just the keys city and country.
        JSONObject json = new JSONObject();

        if (address.getAccountType() != null && !address.getAccountType().isEmpty()) {
            json.put("account_type", address.getAccountType());
        }
        if (address.getGender() != null && !address.getGender().isEmpty()) {
            json.put("gender", address.getGender());
        }
        if (address.getFirstName() != null && !address.getFirstName().isEmpty()) {
            json.put("first_name", address.getFirstName());
        }
        if (address.getLastName() != null && !address.getLastName().isEmpty()) {
            json.put("last_name", address.getLastName());
        }
        if (address.getStreet() != null && !address.getStreet().isEmpty()) {
            json.put("street", address.getStreet());
        }
        if (address.getStreetNumber() != null && !address.getStreetNumber().isEmpty()) {
            json.put("street_number", address.getStreetNumber());
        }
        if (address.getCity() != null && !address.getCity().isEmpty()) {
            json.put("city", address.getCity());
        }
        if (address.getPostalCode() != null && !address.getPostalCode().isEmpty()) {
            json.put("postal_code", address.getPostalCode());
        }
        if (address.getCompanyName() != null && !address.getCompanyName().isEmpty()) {
            json.put("company_name", address.getCompanyName());
        }
        if (address.getCountry() != null && !address.getCountry().isEmpty()) {
            json.put("country", address.getCountry());
        }
        if (address.getTaxNumber() != null && !address.getTaxNumber().isEmpty()) {
            json.put("tax_number", address.getTaxNumber());
        }

        body = json.toString();
    }

    @Override
    public Boolean isActive() {
        return Flags.toTrue(this);
    }
}
