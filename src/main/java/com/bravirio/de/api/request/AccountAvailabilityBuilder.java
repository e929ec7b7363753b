/*
 * Builds the path for a POST that asks whether a login value is still free, and parses the JSON
 * reply. A caller sets checkField and checkValue, calls build, then reads the method from getPhone
 * and the path from getEmail. getAccountId and getToken return null, so the request carries no
 * body and no token. parseResponse maps the reply with Jackson into AccountAvailable and keeps it
 * in response.
 */
package com.bravirio.de.api.request;

import android.net.Uri;

import com.bravirio.de.utils.Helpers;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bravirio.de.core.LoginType;
import com.bravirio.de.errors.ApiException;
import com.bravirio.de.json.entities.AccountAvailable;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;
import com.bravirio.de.utils.EmailValidator;

public class AccountAvailabilityBuilder implements SettingsSource {

    /**
     * Leaves checkField and checkValue null, so build throws until both are assigned.
     */
    public AccountAvailabilityBuilder() {
        response = null;
        callback = null;
        checkField = null;
        checkValue = null;
    }

    public AccountAvailabilityBuilder(LoginType checkField, String checkValue) {
        this.checkField = checkField;
        this.checkValue = checkValue;
        response = null;
        callback = null;
    }
    public LoginType checkField;

    public String checkValue;

    private String path;

    public AccountAvailable response = null;

    public ApiException callback = null;

    private final ObjectMapper mapper = new ObjectMapper();

    public AccountAvailable parseResponse(String json) throws Exception {
        // The result is stored on the builder as well as returned, so response always holds the
        // last parsed reply.
        response = mapper.readValue(json, AccountAvailable.class);
        return response;
    }

    public void build() throws Exception {

        if (checkField == null)
            throw new NullPointerException("AccountAvailabilityBuilder - checkField can not be null");
        if (Helpers.isEmpty(checkValue))
            throw new NullPointerException("AccountAvailabilityBuilder - checkValue can not be null");

        Enum  cField = checkField;
        String cValue = checkValue;

        if (cField == null) {
            throw new Exception("getPostAccountAvailability with checkField == null");
        }
        if (Helpers.isEmpty(cValue)) {
            throw new Exception("getPostAccountAvailability with checkValue == null");
        }

        String pre = "/account/available/%check_field/%check_value";

        // For usernameOrEmail the field is picked from the value's shape: a valid email address
        // selects LoginType.email and anything else selects LoginType.login. Every other type goes
        // in as its own text.
        if (cField == LoginType.usernameOrEmail) {
            if (EmailValidator.isValidEmail(cValue))
                pre = pre.replace("%check_field", LoginType.email.toString());
            else
                pre = pre.replace("%check_field", LoginType.login.toString());
        } else {
            pre = pre.replace("%check_field", cField.toString());
        }
        // The value is URL encoded before it goes into the path.
        path = pre.replace("%check_value", Uri.encode(cValue));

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
        return null;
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
