/*
 * Robolectric's WebView draws no page and keeps no record of a POST. This shadow keeps the URL and
 * body a page was posted with and, as a browser would, sends that POST and keeps the answer's status
 * and text, so a run or test can read what the web view was asked for and what the server answered.
 */
package com.bravirio.host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {

    private String postedUrl;
    private String postedBody;
    private String answer;

    @Implementation
    protected void postUrl(String url, byte[] postData) throws InterruptedException {
        postedUrl = url;
        postedBody = new String(postData, StandardCharsets.UTF_8);
        Thread fetch = new Thread(() -> answer = post(url, postData));
        fetch.start();
        fetch.join();
        super.loadUrl(url);
    }

    private static String post(String url, byte[] body) {
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = http.getOutputStream()) {
                out.write(body);
            }
            int status = http.getResponseCode();
            try (InputStream in = status < 400 ? http.getInputStream() : http.getErrorStream()) {
                String page = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                return status + " " + page.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
            }
        } catch (Exception e) {
            return e.toString();
        }
    }

    /** The URL the page was posted to, or null. */
    public String getPostedUrl() {
        return postedUrl;
    }

    /** The body posted with it. */
    public String getPostedBody() {
        return postedBody;
    }

    /** The server's status and the page's text. */
    public String getAnswer() {
        return answer;
    }
}
