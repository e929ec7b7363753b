package com.bravirio.de.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.bravirio.de.api.request.CountryListRequest;
import com.bravirio.de.api.request.GetCertsRequest;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.utils.certificates.CertificateStore;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bravirio.stubs.api.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest {

    private final RequestSender sender = new RequestSender();
    private ApiServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        // Started inside the test so its TLS comes from the providers the sandbox installs.
        ApiServer.start();
        server = ApiServer.current();
        context = RuntimeEnvironment.getApplication();
        ServerConfig.apiHost = server.hostPort();
        ServerConfig.myHost = server.hostPort();
        // The pins come the way the app gets them: GET /certs, unpinned, into CertificateStore.
        GetCertsRequest certs = new GetCertsRequest();
        certs.buildPath();
        CertificateStore.saveCertificates(certs.parseResponse(sender.sendRequest(context, certs, false)), context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String countries() throws Exception {
        CountryListRequest request = new CountryListRequest();
        request.buildPath();
        return sender.sendRequest(context, request, false);
    }

    /** With the server's pin stored, a pinned request gets the 2xx body. */
    @Test
    public void pinnedRequestReturnsTheBody() throws Exception {
        assertEquals(Arrays.asList(server.pin()), CertificateStore.loadCertificates(context));
        assertTrue(countries().contains("\"cca3\":\"DEU\""));
    }

    /** A certificate matching none of the stored pins stops the request; I/O errors pass through. */
    @Test
    public void errorPaths() throws Exception {
        CertificateStore.saveCertificates(new ArrayList<>(Arrays.asList("sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")), context);
        try {
            countries();
            fail();
        } catch (SSLPeerUnverifiedException e) {
            // expected
        }

        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ServerConfig.apiHost = "127.0.0.1:" + closedPort;
        try {
            countries();
            fail();
        } catch (IOException e) {
            assertFalse(e instanceof SSLPeerUnverifiedException);
        }
    }
}
