/*
 * Builds a PUT that sends an automatic top-up setting for the stored customer, based on a
 * GetAutotopupStatus passed in. The constructor reads the customer id and auth token from default
 * shared preferences. build flips the enabled flag, fills the path and writes a JSON body from the
 * status. getEmail, getAccountId and getToken then return the path, body and token.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.json.entities.GetAutotopupStatus;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

import org.json.JSONObject;

public class UpdateAutotopupStatusBuilder implements SettingsSource {
    private String customerId, path, body;
    public String authToken;
    /**
     * The reference is final, but the constructor stores the caller's object as is, so build's
     * change to its enabled flag is seen by the caller.
     */
    public final GetAutotopupStatus status;

    public UpdateAutotopupStatusBuilder(Context ctx, GetAutotopupStatus status) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        customerId = String.valueOf(preferences.getInt("CUSTOMER_ID", -1));
        authToken  = preferences.getString("AUTH_TOKEN", null);
        this.status = status;
    }

    public void build() throws Exception {

        if (Helpers.isEmpty(customerId))
            throw new NullPointerException("UpdateAutotopupStatusBuilder - id can not be null");
        if (status == null)
            throw new NullPointerException("UpdateAutotopupStatusBuilder - status can not be null");

        // build inverts the status's enabled flag in place, so the body carries the opposite of
        // the value passed in. Calling build a second time flips it back.
        status.setIsEnabled(!status.isEnabled());

        if (Helpers.isEmpty(customerId)) {
            throw new Exception("getPutAutotopupStatus with id == null");
        }
        path = "/account/%id/payment/autotopup";
        path = path.replace("%id", customerId);

        JSONObject o = new JSONObject();
        o.put("enabled", status.isEnabled());

        // amount and threshold go in only when Helpers.isNonNegative accepts them. payment_method
        // goes in only when the method exists with a non-empty type and an accepted id, nested as
        // type and id.
        if (Helpers.isNonNegative(status.getAmount()))
            o.put("amount", status.getAmount());
        if (Helpers.isNonNegative(status.getThreshold()))
            o.put("threshold", status.getThreshold());
        if (status.getPaymentMethod() != null &&
            Helpers.isNotEmpty(status.getPaymentMethod().getType()) &&
            Helpers.isNonNegative(status.getPaymentMethod().getId())) {
            JSONObject pm = new JSONObject();
            pm.put("type", status.getPaymentMethod().getType());
            pm.put("id",   status.getPaymentMethod().getId());
            o.put("payment_method", pm);
        }

        body = o.toString();
    }


    // ======================================================================================== //

    @Override
    public Boolean isActive() {
        return Flags.toTrue(this);
    }

    @Override
    public String getPhone() {
        return HttpMethod.PUT.toString();
    }

    @Override
    public String getAccountId() {
        return body;
    }

    @Override
    public String getToken() {
        return authToken;
    }

    @Override
    public String getEmail() {
        return path;
    }
}
