/*
 * Builds and decodes the authenticated POST that redeems a voucher code for the stored customer.
 * The constructor loads the customer id and auth token from default shared preferences. The caller
 * sets voucherCode and then calls buildPath, and getEmail returns the resulting path. getAccountId
 * returns null, so the code travels only in the path. parseResponse maps the reply onto
 * RedeemAVoucher.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.json.entities.RedeemAVoucher;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

public class RedeemVoucherRequest implements SettingsSource {
    private final ObjectMapper mapper = new ObjectMapper();
    private String path;
    /**
     * Must be set before buildPath. It starts null, and buildPath throws while Helpers.isEmpty
     * reports it empty.
     */
    public String voucherCode;
    public String customerId;
    public String authToken;

    public RedeemVoucherRequest(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        customerId = String.valueOf(pref.getInt("CUSTOMER_ID", -1));
        authToken = pref.getString("AUTH_TOKEN", null);
    }

    @Override
    public String getPhone() {
        return HttpMethod.POST.toString();
    }

    @Override
    public String getAccountId() {
        return null;
    }

    @Override
    public String getEmail() {
        return path;
    }
    @Override
    public String getToken() {
        return authToken;
    }

    @Override
    public Boolean isActive() {
        return Flags.isRequestNecessary(this);
    }

    public RedeemAVoucher parseResponse(String body) throws Exception {
        RedeemAVoucher voucher = mapper.readValue(body, RedeemAVoucher.class);
        return voucher;
    }

    public void buildPath() throws Exception {
        if (Helpers.isEmpty(customerId)) {
            throw new NullPointerException("RedeemVoucherBuilder - id can not be null");
        }
        if (Helpers.isEmpty(this.voucherCode)) {
            throw new NullPointerException("RedeemVoucherBuilder - voucherCode can not be null");
        }
        if (Helpers.isEmpty(customerId)) {
            throw new Exception("getPostRedeemVoucher with id == null");
        }
        if (Helpers.isEmpty(this.voucherCode)) {
            throw new Exception("getPostRedeemVoucher with voucherCode == null");
        }
        // %id is replaced before %voucher_code; with id "42" and code "AB12" the path is
        // "/account/42/payment/voucher/AB12?return_credit=1".
        path = "/account/%id/payment/voucher/%voucher_code?return_credit=1"
                .replace("%id", customerId)
                .replace("%voucher_code", this.voucherCode);
    }
}
