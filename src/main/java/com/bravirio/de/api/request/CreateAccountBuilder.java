/*
 * Builds the POST to /account that registers a new account, either with a password or with
 * Facebook credentials, and parses the reply into CreateNewAccount. The caller fills the public
 * fields and calls build. build validates the fields and writes the path and JSON body returned by
 * getEmail and getAccountId. getToken returns null, so no token is sent.
 */
package com.bravirio.de.api.request;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.json.entities.CreateNewAccount;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

import org.json.JSONObject;

public class CreateAccountBuilder implements SettingsSource {

    public String email, password, device, language, phoneNumber, fbUserId, fbAccessToken,
                  mixpanelId;
    private String path, body;
    /**
     * All three flags start false, so by default the password mode is used and no mailing choice
     * is sent.
     */
    public boolean useFacebook = false, allowMailing = false, hasMailingPreference = false;


    private final ObjectMapper mapper = new ObjectMapper();

    public void build() throws Exception {
        // With useFacebook the password is not required, and without it the Facebook values are
        // not. Email, device, language and phoneNumber are required either way.
        if (useFacebook) {
            if (Helpers.isEmpty(fbUserId))
                throw new NullPointerException("AuthenticatingLoginBuilder - fbUserId can not be null");
            if (Helpers.isEmpty(fbAccessToken))
                throw new NullPointerException("AuthenticatingLoginBuilder - fbAccessToken can not be null");
        } else {
            if (Helpers.isEmpty(password))
                throw new NullPointerException("AuthenticatingLoginBuilder - password can not be null");
        }
        if (Helpers.isEmpty(email))
            throw new NullPointerException("AuthenticatingLoginBuilder - email can not be null");
        if (Helpers.isEmpty(device))
            throw new NullPointerException("AuthenticatingLoginBuilder - device can not be null");
        if (Helpers.isEmpty(language))
            throw new NullPointerException("AuthenticatingLoginBuilder - languageTwoLetters can not be null");
        if (Helpers.isEmpty(phoneNumber))
            throw new NullPointerException("AuthenticatingLoginBuilder - cli can not be null");


        path = "/account";

        JSONObject myJo = new JSONObject();
        // The Facebook values nest under facebook with keys user_id and access_token; otherwise
        // only password is added at the top level.
        if (useFacebook) {
            JSONObject fb = new JSONObject();
            fb.put("user_id", fbUserId);
            fb.put("access_token", fbAccessToken);
            myJo.put("facebook", fb);
        } else {
            myJo.put("password", password);
        }
        myJo.put("email", email);
        myJo.put("device", device);
        myJo.put("language", language);
        myJo.put("phone_number", phoneNumber);

        if (hasMailingPreference) {
            // allow_mailing is sent as the string "true" or "false", not as a JSON boolean, and
            // only when hasMailingPreference is set.
            myJo.put("allow_mailing", allowMailing ? "true" : "false");
        }

        String inviteCode = null;
        if (Helpers.isNotEmpty(inviteCode))
            myJo.put("invite_code", inviteCode);

        String systemVoucherCode = null;
        if (Helpers.isNotEmpty(systemVoucherCode))
            myJo.put("system_voucher_code", systemVoucherCode);

        // Android's JSONObject.put removes the key for a null value, so a null mixpanelId leaves
        // mixpanel_id out of the body.
        myJo.put("mixpanel_id", mixpanelId);

        body = myJo.toString();
    }

    public CreateNewAccount parseResponse(String json) throws Exception {
        return mapper.readValue(json, CreateNewAccount.class);
    }

    // ======================================================================================== //

    @Override
    public String getPhone() {
        return HttpMethod.POST.toString();
    }

    @Override
    public Boolean isActive() {
        return Flags.toTrue(this);
    }

    @Override
    public String getAccountId() {
        return body;
    }

    @Override
    public String getToken() {
        return null;
    }

    @Override
    public String getEmail() {
        return path;
    }
}
