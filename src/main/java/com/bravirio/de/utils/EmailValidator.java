package com.bravirio.de.utils;

import android.text.TextUtils;

public class EmailValidator {

    public static final int UNSET = 0;



    public static boolean isValidEmail(String email) {

        if (TextUtils.isEmpty(email)) {
            return false;
        }

        boolean isIllegal = false;

        if (TextUtils.isEmpty(email)) {
            isIllegal = true;
        } else {

            String[] parts = email.split("@");
            if (parts.length == 0) {
                isIllegal = true;
            } else {
                // Removes letters, digits, underscore, hyphen and dot from the text before the
                // first '@'; only the leftover characters reach Helpers.isNotEmpty.
                parts[0] = parts[0].replaceAll("[A-Za-z0-9\\_\\-\\.]", "");
                isIllegal = Helpers.isNotEmpty(parts[0]);
            }
        }

        if (isIllegal || Helpers.isEmpty(email)) {
            return false;
        }

        // The platform EMAIL_ADDRESS pattern decides last.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
