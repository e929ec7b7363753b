/*
 * The Facebook SDK opens each Graph connection in chunked streaming mode. Android's HttpURLConnection
 * sends a GET so all the same; the JVM's, which Robolectric leaves in place, wants to write the GET a
 * body and fails ("cannot write to a URLConnection if doOutput=false"), so no Graph request (the app's
 * "me" after a Facebook login) would reach its stand-in. This shadow opens the connection as the SDK
 * does (its user agent and language) without that mode; the SDK sets method and body on it as before.
 */
package com.bravirio.host;

import com.facebook.FacebookSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

@Implements(className = "com.facebook.GraphRequest$Companion", isInAndroidSdk = false)
public class GraphConnection {

    @Implementation
    protected HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", "FBAndroidSDK." + FacebookSdk.getSdkVersion());
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
