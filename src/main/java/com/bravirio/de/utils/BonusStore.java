/*
 * Holds one bonus string in a private SharedPreferences file, behind a lazily created process-wide
 * singleton. Writes go through TextHelpers.saveStringPreference, and clear passes null.
 */
package com.bravirio.de.utils;

import android.content.Context;
import android.content.SharedPreferences;

import app.text.TextHelpers;

public class BonusStore {

    private static final String BONUS_KEY = "de.bravirio.BONUS";

    private static BonusStore instance;

    private SharedPreferences preferences;

    private BonusStore(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        preferences =
                context.getSharedPreferences("de.bravirio.BONUS_STORE", 0);
    }

    /**
     * It is synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized BonusStore getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold on to the activity
            // it was first called with.
            instance = new BonusStore(context.getApplicationContext());
        }
        return instance;
    }

    public void clear() {
        TextHelpers.saveStringPreference(preferences,BONUS_KEY, null);
    }

    public String getBonus() {
        return preferences.getString(BONUS_KEY, null);
    }

    public void setBonus(String bonus) {
        TextHelpers.saveStringPreference(preferences, BONUS_KEY, bonus);
    }
}
