/*
 * Keeps a list of certificate strings in the default shared preferences as one JSON array under a
 * fixed key, with a static in-memory list in front of it. saveCertificates writes both the memory
 * list and the stored JSON. loadCertificates answers from the memory list when it has entries, and
 * otherwise parses the stored JSON.
 */
package com.bravirio.de.utils.certificates;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CertificateStore {

    private static List<String> cachedCertificates = new ArrayList<>();

    public static List<String> loadCertificates(Context context) {
        if (!cachedCertificates.isEmpty()) {
            return cachedCertificates;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<String>>(){}.getType();
        String json = prefs.getString("certificates_key", null);
        // When nothing was saved, json is null and Gson returns null, so callers then get null
        // rather than an empty list.
        return gson.fromJson(json, type);
    }

    public static void saveCertificates(List<String> certificates, Context context) {
        // The caller's list object itself becomes the cache, so later changes to it are seen by
        // loadCertificates.
        cachedCertificates = certificates;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(certificates);
        editor.putString("certificates_key", json);
        editor.apply();
    }
}
