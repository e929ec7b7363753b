/*
 * Builds the POST to /token that logs in either with username and password or with a Facebook user
 * id and access token, and parses the reply into AuthenticatingLogin. Credentials come from
 * AppPreferences in the no-argument constructor or from the caller in the other one. Both
 * constructors take the device value from AppLinks.getAppPackageUrl. build must run before
 * getEmail and getAccountId, which return the path and the JSON body. getToken returns null, so no
 * token goes with this request.
 */
package com.bravirio.de.api.request;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.core.AppLinks;
import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.json.entities.AuthenticatingLogin;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

import org.json.JSONObject;

public class AuthenticatingLoginBuilder implements SettingsSource {

    public AuthenticatingLoginBuilder() {
        username = AppPreferences.getUser();
        password = AppPreferences.getPassword();
        fbUserId = AppPreferences.getFbUserId();
        fbAccessToken = AppPreferences.getFbAccessToken();
        device = AppLinks.getAppPackageUrl();
    }

    public AuthenticatingLoginBuilder(String username, String password,
                                      String fbUserId, String fbAccessToken) {
        this.username = username;
        this.password = password;
        this.fbUserId = fbUserId;
        this.fbAccessToken = fbAccessToken;
        device = AppLinks.getAppPackageUrl();
    }

    public String username, password, fbUserId, fbAccessToken, device;

    private String path, body;

    private final ObjectMapper mapper = new ObjectMapper();

    public AuthenticatingLogin parseResponse(String json) throws Exception {
        return mapper.readValue(json, AuthenticatingLogin.class);
    }

    public void build() throws Exception {
        boolean useFacebook = false;
        // Facebook login is chosen only when username and password are both empty and both
        // Facebook values are set. Otherwise the body carries username and password.
        if (Helpers.isEmpty(username) && Helpers.isEmpty(password) &&
                Helpers.isNotEmpty(fbAccessToken) && Helpers.isNotEmpty(fbUserId))
            useFacebook = true;
        else if (!Helpers.isNotEmpty(username) || !Helpers.isNotEmpty(password) ||
               !Helpers.isEmpty(fbAccessToken) || !Helpers.isEmpty(fbUserId))
        {
            // Inside this block any empty field throws, checked in the order username, password,
            // access token, user id, so the message names the first one missing.
            if (Helpers.isEmpty(username)) throw new NullPointerException("AuthenticatingLoginBuilder - username can not be null");
            if (Helpers.isEmpty(password)) throw new NullPointerException("AuthenticatingLoginBuilder - password can not be null");
            if (Helpers.isEmpty(fbAccessToken)) throw new NullPointerException("AuthenticatingLoginBuilder - fbAccessToken can not be null");
            if (Helpers.isEmpty(fbUserId)) throw new NullPointerException("AuthenticatingLoginBuilder - fbUserId can not be null");
        }
        // device is needed in both modes and goes into every body.
        if (Helpers.isEmpty(device))
            throw new NullPointerException("AuthenticatingLoginBuilder - device can not be null");

        path = "/token";

        JSONObject myJo = new JSONObject();
        // The Facebook values nest under a facebook object with keys user_id and access_token. In
        // the other mode, username and password sit at the top level.
        if (useFacebook) {
            JSONObject fb = new JSONObject();
            fb.put("user_id", fbUserId);
            fb.put("access_token", fbAccessToken);
            myJo.put("facebook", fb);
        } else {
            myJo.put("username", username);
            myJo.put("password", password);
        }
        myJo.put("device", device);

        body = myJo.toString();
    }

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
