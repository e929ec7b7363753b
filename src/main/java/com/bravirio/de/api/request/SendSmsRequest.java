/*
 * Prepares a POST that sends an SMS for the stored customer and asks for the remaining credit in
 * the reply. Callers set type, recipient, sender, text and, for service messages, note, then call
 * buildBody. buildBody validates these and fills the path and JSON body that getEmail and
 * getAccountId return. getPhone gives the method and getToken the auth token read in the
 * constructor, and parseCredit turns a JSON reply into a CreditNew with the shared ObjectMapper.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.json.entities.CreditNew;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;
import com.bravirio.de.model.PhoneNumber;

import org.json.JSONObject;

public class SendSmsRequest implements SettingsSource {

    public String customerId;
    public String authToken;
    
    public SmsType type;
    public PhoneNumber meta;
    public String recipient;
    public String sender;
    public String text;
    public String note;
    private final ObjectMapper mapper;
    private String lastResponse;
    private String path;
    private String body;

    public SendSmsRequest(Context context) {
        mapper = new ObjectMapper();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        customerId = String.valueOf(prefs.getInt("CUSTOMER_ID", -1));
        authToken = prefs.getString("AUTH_TOKEN", null);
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
     * Jackson throws here if the JSON is malformed or does not map onto CreditNew.
     */
    public CreditNew parseCredit(String json) throws Exception {
        return mapper.readValue(json, CreditNew.class);
    }

    public String getLastResponse() {
        return lastResponse;
    }
    
    /**
     * Each required field is checked in turn and the first empty one throws NullPointerException;
     * note is required only when type is service. A customer id "42" yields
     * "/account/42/messaging/sms?return_credit=1", and the body carries type, to, from and text.
     */
    public void buildBody() throws Exception {
        if (Helpers.isEmpty(customerId))
            throw new NullPointerException("SendSMSBuilder - id can not be null");
        if (type == null || Helpers.isEmpty(type.toString()))
            throw new NullPointerException("SendSMSBuilder - type can not be null");
        if (Helpers.isEmpty(recipient))
            throw new NullPointerException("SendSMSBuilder - to can not be null");
        if (type == SmsType.service && Helpers.isEmpty(note)) throw new NullPointerException("SendSMSBuilder - context can not be null");
        if (Helpers.isEmpty(text))
            throw new NullPointerException("SendSMSBuilder - text can not be null");
        if (Helpers.isEmpty(sender))
            throw new NullPointerException("SendSMSBuilder - from can not be null");

        String id = customerId;
        
        if (Helpers.isEmpty(id)) {
            throw new Exception("getPostSendSms with id == null");
        }
        
        path = "/account/%id/messaging/sms?return_credit=1".replace("%id", id);

        JSONObject json = new JSONObject();
        json.put("type", type.toString());
        json.put("to", recipient);
        json.put("from", sender);
        json.put("text", text);
        body = json.toString();
    }

    @Override
    public Boolean isActive() {
        return Flags.toTrue(this);
    }
    
    
    /**
     * The constant's name is written as the JSON type value, so user becomes "user".
     */
    public enum SmsType {
        user,
        service
    }
}
