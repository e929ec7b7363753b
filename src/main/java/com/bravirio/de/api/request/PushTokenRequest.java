/*
 * Prepares a POST that registers this install's push token for the stored customer. The
 * constructor reads the customer id and auth token from the default shared preferences, and the
 * push token and install id from AppPreferences. buildBody then checks these values and fills in
 * the path and JSON body. getPhone, getEmail, getAccountId and getToken hand out the method, path,
 * body and auth token, so buildBody must run before the path or body are read.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

import org.json.JSONObject;

public class PushTokenRequest implements SettingsSource {

    public String customerId;
    public String authToken;
    
    public String app;
    public String token;
    public String appInstallId;
    private String body;
    private String path;

    public PushTokenRequest(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // A missing stored id is read as -1 and becomes the text "-1".
        customerId = String.valueOf(prefs.getInt("CUSTOMER_ID", -1));
        authToken = prefs.getString("AUTH_TOKEN", null);
        app = "bravirio.app.android.voip";
        token = AppPreferences.getPushToken();
        appInstallId = AppPreferences.appClientId;
    }

    @Override
    public String getPhone() {
        return HttpMethod.POST.toString();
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
     * The checks run in the order token, app, appInstallId, customerId, and the first empty one
     * throws; on success a customer id "42" gives the path "/account/42/messaging/push" and a body
     * with the keys token, app and app_install_id.
     */
    public void buildBody() throws Exception {
        if (Helpers.isEmpty(token))
            throw new NullPointerException("RegisterPushTokenBuilder - token can not be null");
        if (Helpers.isEmpty(app)) throw new NullPointerException("RegisterPushTokenBuilder - app can not be null");
        if (Helpers.isEmpty(appInstallId))
            throw new NullPointerException("RegisterPushTokenBuilder - appInstallId can not be null");
        if (Helpers.isEmpty(customerId))
            throw new NullPointerException("RegisterPushTokenBuilder - id can not be null");

        String id = customerId;
        if (Helpers.isEmpty(id)) {
            throw new Exception("getPostRegisterPushToken with id == null");
        }
        path = "/account/%id/messaging/push".replace("%id", id);

        JSONObject json = new JSONObject();
        json.put("token", token);
        json.put("app", app);
        json.put("app_install_id", appInstallId);
        body = json.toString();
    }

    @Override
    public Boolean isActive() {
        return Flags.toTrue(this);
    }
}
