/*
 * Asks the API to resend one invite of the signed-in account and returns the HTTP status as a
 * string. doInBackground reads AUTH_TOKEN and CUSTOMER_ID from default shared preferences and
 * builds the resend path from them and the invite id given to the constructor. It then POSTs an
 * empty JSON object with 15-second connect and read timeouts. Failures are printed, not thrown, so
 * the caller always gets a status string, which is "0" when none was received.
 */
package com.bravirio.de.tasks2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.bravirio.de.core.ServerConfig;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class ResendInviteTask extends AsyncTask<String, Void, String> {

    private Context context;
    private String customerId;
    private String inviteId;
    private String authToken;

    public ResendInviteTask(Context context, String inviteId) {
        this.context = context;
        this.inviteId = inviteId;
    }

    @Override
    protected String doInBackground(String... params) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        authToken = preferences.getString("AUTH_TOKEN", null);
        // A missing customer id becomes -1 in the path.
        customerId = String.valueOf(preferences.getInt("CUSTOMER_ID", -1));
        String apiUrl = "https://" + ServerConfig.apiHost + "/account/" + customerId + "/invite/" + inviteId + "/resend";
        String messageToSend = null;
        int responseCode = 0;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(apiUrl);

            // The body is an empty JSON object, which serializes to "{}", 2 bytes.
            JSONObject input = new JSONObject();

            messageToSend = input.toString();
            //setup the url
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Authorization",
                    "BRAVIRIO_TOKEN token=\"" + authToken + "\"");
            urlConnection.setReadTimeout(15000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoInput(true);
            // Allow Outputs
            urlConnection.setDoOutput(true);

            // The fixed length is the default-charset byte count of the body, and PrintWriter over
            // the stream encodes with that same charset. The declared length therefore matches
            // what is written.
            urlConnection.setFixedLengthStreamingMode(
                    messageToSend.getBytes().length);

            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(messageToSend);
            out.close();
            // Reading the status completes the request. Any exception before this point leaves
            // responseCode at 0.
            responseCode = urlConnection.getResponseCode();
            String responseMessage = urlConnection.getResponseMessage();

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Reads the status again; if no connection was ever opened, or this read throws too, e.g.
        // after a failed connect, the status read above (0 when there was none) is returned.
        try {
            return urlConnection != null ? String.valueOf(urlConnection.getResponseCode()) : String.valueOf(responseCode);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return String.valueOf(responseCode);
    }

}
