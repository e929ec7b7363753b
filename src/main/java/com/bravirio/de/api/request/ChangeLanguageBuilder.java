/*
 * Builds a PUT that sets the stored customer's language, with the language code carried in the
 * path and no body. The constructor reads the customer id and auth token from default shared
 * preferences and keeps the code passed in. build checks both and fills the path. getEmail returns
 * that path, getPhone the method and getToken the token.
 */
package com.bravirio.de.api.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.network.http.HttpMethod;
import com.bravirio.de.m.settings.Flags;
import com.bravirio.de.m.settings.SettingsSource;

public class ChangeLanguageBuilder implements SettingsSource {

    public String authToken, language;
    private String customerId, path;

    public ChangeLanguageBuilder(Context ctx, String language2Letters) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        // A missing CUSTOMER_ID gives the string "-1", not null.
        customerId = String.valueOf(preferences.getInt("CUSTOMER_ID", -1));
        authToken = preferences.getString("AUTH_TOKEN", null);
        language = language2Letters;
    }

    /**
     * build must run before getEmail, which returns null until then.
     */
    public void build() throws Exception {
        if (Helpers.isEmpty(customerId))
            throw new NullPointerException("ChangeLanguageBuilder - id can not be null");
        if (Helpers.isEmpty(language))
            throw new NullPointerException("ChangeLanguageBuilder - language2Letters can not be null");

        String id = customerId;
        String language2Letters = language;
        if (Helpers.isEmpty(id)) {
            throw new Exception("getPutChangeLanguage with id == null");
        }
        if (Helpers.isEmpty(language2Letters)) {
            throw new Exception("getPutChangeLanguage with language2Letters == null");
        }
        path = "/account/%id/language/%language_code";
        // The code is inserted as given, without encoding; for customer 42 and de the path is
        // /account/42/language/de.
        path = path.replace("%id", id).replace("%language_code", language2Letters);
    }

    // ======================================================================================== //

    @Override
    public String getPhone() {
        return HttpMethod.PUT.toString();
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
        return authToken;
    }

    @Override
    public String getEmail() {
        return path;
    }
}
