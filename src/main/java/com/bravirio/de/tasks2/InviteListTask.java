/*
 * Fetches the signed-in account's invite list from the API host on a background thread.
 * doInBackground reads CUSTOMER_ID and AUTH_TOKEN from default shared preferences, sends an
 * authorized GET to the account's invite path, and returns the response body as one string.
 * Network and protocol failures are printed and yield an empty string. onPostExecute only passes
 * the result on to the base class.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bravirio.de.core.ServerConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class InviteListTask extends AsyncTask<String, Void, String> {

    Context context;
    String customerId;
    String authToken;

    public InviteListTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPostExecute(String value) {
        super.onPostExecute(value);
    }

    @Override
    protected String doInBackground(String... params) {
        URL url;
        HttpURLConnection connection = null;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // A missing customer id is stored as -1, which then appears in the request path as
        // "/account/-1/invite".
        customerId = String.valueOf(preferences.getInt("CUSTOMER_ID", -1));
        authToken = preferences.getString("AUTH_TOKEN", null);
        StringBuffer response = null;
        try {
            url = new URL("https://" + ServerConfig.apiHost + "/account/" + customerId + "/invite");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Content-Type", "application/json");
            // The token goes in a custom Authorization scheme, in quotes: BRAVIRIO_TOKEN
            // token="<value>".
            connection.setRequestProperty("Authorization",
                    "BRAVIRIO_TOKEN token=\"" + authToken + "\"");

            String code = String.valueOf(connection.getResponseCode());
            String message = connection.getResponseMessage();

            // HttpURLConnection throws IOException here for error statuses, so those responses
            // fall into the catch and return "".
            BufferedReader input = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            try {
                // Lines are joined without separators, so any line breaks in the body are dropped.
                // If reading fails partway, the text read so far is still returned.
                response = new StringBuffer();
                String inputLine;
                while ((inputLine = input.readLine()) != null) {
                    response.append(inputLine);
                }
            } finally {
                input.close();
            }
            System.out.println(response.toString());

        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return response != null ? response.toString() : "";
    }
}
