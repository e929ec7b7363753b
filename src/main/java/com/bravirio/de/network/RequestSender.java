package com.bravirio.de.network;

import android.content.Context;
import android.util.Base64;

import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.errors.ApiException;
import com.bravirio.de.json.entities.APIErrorEntry;
import com.bravirio.de.m.settings.SettingsSource;
import com.bravirio.de.utils.certificates.CertificateStore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Sends one API request: https:// + ServerConfig.apiHost + the request's path, its JSON body and,
 * when it has a token, the BRAVIRIO_TOKEN Authorization header. A 2xx answer gives the body; any
 * other status throws ApiException with the errors of the error document
 * ({"errors":[{code, field, message}]}); I/O errors pass through unchanged. Requests whose
 * isActive() is TRUE are sent only after the server's certificate chain holds a key whose pin
 * ("sha256/" + base64 of the SHA-256 of the public key) is in CertificateStore's list; the
 * platform's own certificate and host name checks always run first.
 */
public class RequestSender {

    private static final int TIMEOUT_MS = 15000;

    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * @param retry what the callers pass when they poll for a change (credit, news); it does not
     *              change how the request is sent.
     */
    public String sendRequest(Context context, SettingsSource request, boolean retry) throws Exception {
        URL url = new URL("https://" + ServerConfig.apiHost + request.getEmail());
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(request.getPhone());
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            if (request.getToken() != null) {
                connection.setRequestProperty("Authorization", "BRAVIRIO_TOKEN token=\"" + request.getToken() + "\"");
            }
            String body = request.getAccountId();
            if (body != null) {
                connection.setDoOutput(true);
            }

            // The handshake runs here, before the token or the body leave the device.
            connection.connect();
            if (Boolean.TRUE.equals(request.isActive())) {
                checkPins(context, connection.getServerCertificates());
            }

            if (body != null) {
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }

            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) {
                return read(connection.getInputStream());
            }
            throw toApiException(status, read(connection.getErrorStream()));
        } finally {
            connection.disconnect();
        }
    }

    private static void checkPins(Context context, Certificate[] chain) throws Exception {
        List<String> pins = CertificateStore.loadCertificates(context);
        if (pins == null || pins.isEmpty()) {
            throw new SSLPeerUnverifiedException("No stored pins to check the server certificate against");
        }
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        for (Certificate certificate : chain) {
            String pin = "sha256/" + Base64.encodeToString(sha256.digest(certificate.getPublicKey().getEncoded()), Base64.NO_WRAP);
            if (pins.contains(pin)) {
                return;
            }
        }
        throw new SSLPeerUnverifiedException("Server certificate matches none of the stored pins");
    }

    private ApiException toApiException(int status, String body) {
        try {
            ErrorDocument document = mapper.readValue(body, ErrorDocument.class);
            if (document.errors != null) {
                return new ApiException(status, document.errors);
            }
        } catch (Exception e) {
            // Not an error document: the status alone is reported.
        }
        return new ApiException(status);
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = stream.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            return buffer.toString(StandardCharsets.UTF_8.name());
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class ErrorDocument {
        @JsonProperty("errors") ArrayList<APIErrorEntry> errors;
    }
}
