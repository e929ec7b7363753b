/*
 * Sends an email invite from the signed-in account and shows a progress bar while the request
 * runs. onPreExecute looks up the bar in the Activity passed as context and makes it visible.
 * doInBackground POSTs a JSON body with invite_type "email", the sender name and the recipient
 * address, authorized by the stored AUTH_TOKEN for the stored CUSTOMER_ID, and returns the HTTP
 * status as a string. Errors are printed and yield the last known status, or "0". onPostExecute
 * hides the bar again, so the context must be an Activity containing progress_bar_friend_invite.
 */
package com.bravirio.de.tasks2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import com.bravirio.de.core.AppPreferences;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.sip.R;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SendInviteTask extends AsyncTask<String, Void, String> {

    private Context context;
    private ProgressBar progressBar;
    private String recipientEmail;
    private String senderName;

    private String authToken;
    private String customerId;

    public SendInviteTask(Context context, String senderName, String recipientEmail) {
        this.context = context;
        this.senderName = senderName;
        this.recipientEmail = recipientEmail;
    }

    @Override
    protected String doInBackground(String... params) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // A missing customer id becomes -1 in the invite path.
        customerId = String.valueOf(preferences.getInt("CUSTOMER_ID", -1));
        authToken = preferences.getString("AUTH_TOKEN", null);

        String apiUrl = "https://" + ServerConfig.apiHost + "/account/" + customerId + "/invite";
        String messageToSend = null;
        int responseCode = 0;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(apiUrl);

            // The body has three fields: invite_type, which is always "email"; sender_name; and
            // sent_to, which holds the recipient address.
            JSONObject input = new JSONObject();
            input.put("invite_type", "email");
            input.put("sender_name", senderName);
            input.put("sent_to", recipientEmail);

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

            // The declared length is the default-charset byte count of the JSON text, which
            // matches what PrintWriter writes over the same stream.
            urlConnection.setFixedLengthStreamingMode(
                    messageToSend.getBytes().length);

            //setup send
            PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
            out.print(messageToSend);
            //clean up
            out.close();

            // HttpURLConnection keeps the received status, so later reads of it return the same
            // code without sending the request again.
            responseCode = urlConnection.getResponseCode();
            String responseMessage = urlConnection.getResponseMessage();

            responseCode = urlConnection.getResponseCode();

            boolean loaded = AppPreferences.loaded;
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            // Reads the status again; if no connection was ever opened, or this read throws too,
            // the status read above (0 when there was none) is returned.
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

    @Override
    protected void onPostExecute(String value) {
        super.onPostExecute(value);
        // This runs on the UI thread after doInBackground and hides the bar that onPreExecute
        // showed, whatever status was returned.
        progressBar.setVisibility(View.INVISIBLE);

    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The cast requires the task to have been built with an Activity. The bar is looked up
        // once here and kept for onPostExecute.
        progressBar = ((Activity) context).findViewById(R.id.progress_bar_friend_invite);
        progressBar.setVisibility(View.VISIBLE);

    }
}
