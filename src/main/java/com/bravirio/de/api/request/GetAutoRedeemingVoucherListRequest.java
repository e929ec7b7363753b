/*
 * Builds and decodes the authenticated GET for a customer's auto-redeeming vouchers, leaving out
 * redeemed ones. The customer id and auth token come from default shared preferences at
 * construction. buildPath fills the path that getEmail returns. parseResponse decodes a JSON array
 * and appends it to the instance's public vouchers list.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.json.entities.GetAutoRedeemingVoucherList;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

import java.util.ArrayList;
import java.util.Arrays;

public class GetAutoRedeemingVoucherListRequest implements SettingsSource {
    /**
     * Shared by every parseResponse call on this instance, so results accumulate: parsing twice
     * holds both batches.
     */
    public ArrayList<GetAutoRedeemingVoucherList> vouchers = new ArrayList<GetAutoRedeemingVoucherList>();
    private final ObjectMapper mapper = new ObjectMapper();
    private String path;
    private String customerId;
    public String authToken;

    public GetAutoRedeemingVoucherListRequest(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(appContext);
        customerId = String.valueOf(pref.getInt("CUSTOMER_ID", -1));
        authToken = pref.getString("AUTH_TOKEN", null);
    }

    @Override
    public String getPhone() {
        return HttpMethod.GET.toString();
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

    public ArrayList<GetAutoRedeemingVoucherList> parseResponse(String body) throws Exception {
        GetAutoRedeemingVoucherList[] vouchers = mapper.readValue(body, GetAutoRedeemingVoucherList[].class);
        // Because this appends rather than replaces, the returned list is this same field, not a
        // fresh list, and callers that modify it change the request's state.
        this.vouchers.addAll(Arrays.asList(vouchers));
        return this.vouchers;
    }

    public void buildPath() throws Exception {
        if (Helpers.isEmpty(customerId)) {
            throw new NullPointerException("GetAutoRedeemingVoucherListBuilder - id can not be null");
        }
        if (Helpers.isEmpty(customerId)) {
            throw new Exception("getGetAutoRedeemingVoucherList with id == null");
        }
        // With customerId "42" the path is
        // "/account/42/payment/voucher/auto-redeem?exclude_redeemed=1".
        path = "/account/%id/payment/voucher/auto-redeem?exclude_redeemed=1".replace("%id", customerId);
    }
}
