/*
 * Tests RequestSender against the stub API server over TLS with certificate pins. Setup points
 * ServerConfig.apiHost at a freshly started server and stores the pins returned by GET /certs in
 * CertificateStore. register() creates an account and writes its customer id and token into the
 * default preferences, and fetchAccount() builds its request from that context. errorPaths runs
 * its cases in order, and each case changes shared state (the customer id, the account's lock, the
 * pins, the host) that the later cases then see.
 */
package com.bravirio.de.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.preference.PreferenceManager;

import com.bravirio.de.utils.Helpers;
import com.bravirio.de.api.request.CreateAccountBuilder;
import com.bravirio.de.api.request.GetAccountDataRequest;
import com.bravirio.de.api.request.GetCertsRequest;
import com.bravirio.de.core.ServerConfig;
import com.bravirio.de.errors.ApiException;
import com.bravirio.de.json.entities.APIErrorEntry;
import com.bravirio.de.json.entities.CreateNewAccount;
import com.bravirio.de.json.entities.GetAccountData;
import com.bravirio.de.utils.certificates.CertificateStore;
import com.bravirio.stubs.api.ApiServer;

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

@RunWith(RobolectricTestRunner.class)
public class RequestSenderTest {

    /**
     * A single sender serves every request of a test, from the /certs fetch onwards.
     */
    private final RequestSender sender = new RequestSender();
    private ApiServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        // Started inside the test so its TLS comes from the providers the sandbox installs.
        ServerConfig.apiHost = ApiServer.start();
        server = ApiServer.current();
        context = RuntimeEnvironment.getApplication();
        // The pins come the way the app gets them: GET /certs, unpinned, into CertificateStore.
        GetCertsRequest certs = new GetCertsRequest();
        certs.buildPath();
        // The certificate request is sent with the same false flag as fetchAccount's request,
        // while register() passes true.
        CertificateStore.saveCertificates(certs.parseResponse(sender.sendRequest(context, certs, false)), context);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private CreateNewAccount register(String email, String number) throws Exception {
        CreateAccountBuilder create = new CreateAccountBuilder();
        create.email = email;
        create.password = "secret1";
        create.device = "callservice.app.android.voip/test";
        create.language = "de";
        create.phoneNumber = number;
        create.build();
        // The account id arrives as a string and is parsed to an int for CUSTOMER_ID; a
        // non-numeric id would throw NumberFormatException here.
        CreateNewAccount account = create.parseResponse(sender.sendRequest(context, create, true));
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("CUSTOMER_ID", Integer.parseInt(account.getAccountId()))
                .putString("AUTH_TOKEN", account.getToken()).commit();
        return account;
    }

    private GetAccountData fetchAccount() throws Exception {
        GetAccountDataRequest request = new GetAccountDataRequest(context);
        request.buildPath();
        return request.parseResponse(sender.sendRequest(context, request, false));
    }

    /** After /certs, a registered account's data comes back through the pinned transport. */
    @Test
    public void accountDataOfTheLoggedInAccountIsReturned() throws Exception {
        CreateNewAccount created = register("ok@example.org", "+4915100000001");

        GetAccountData account = fetchAccount();

        // The fetched id and email must match the account just created, and the credit must be in
        // EUR.
        assertEquals(created.getAccountId(), account.getId());
        assertEquals("ok@example.org", account.getEmail());
        assertEquals("EUR", account.getCredit().getCurrency());
    }

    /**
     * Non-2xx answers throw ApiException with the server's error document (409 taken); 403 and
     * 423 reach the handler that ends the session or locks; a certificate matching none of the
     * stored pins stops the request before it is sent; I/O errors pass through.
     */
    @Test
    public void errorPaths() throws Exception {
        CreateNewAccount first = register("taken@example.org", "+4915100000002");

        try {
            // The same email a second time must fail with 409, and the first error entry must name
            // the field "email".
            register("taken@example.org", "+4915100000003");
            fail();
        } catch (ApiException e) {
            assertEquals(409, e.getCode().intValue());
            APIErrorEntry error = e.getErrors().get(0);
            assertEquals("108.102.601", error.getCode());
            assertEquals("email", error.getField());
        }

        // CUSTOMER_ID is set to 1 while the stored token is kept. The server must answer 403, and
        // stopsLoading must report true for it.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("CUSTOMER_ID", 1).commit();
        try {
            fetchAccount();
            fail();
        } catch (ApiException e) {
            assertEquals(403, e.getCode().intValue());
            assertTrue(Helpers.stopsLoading(e, context));
        }

        int id = Integer.parseInt(first.getAccountId());
        // The real id is restored and the account is locked on the server. The answer must then be
        // 423, and the ACCOUNT_LOCKED preference must be set.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("CUSTOMER_ID", id).commit();
        server.lockAccount(id, true);
        try {
            fetchAccount();
            fail();
        } catch (ApiException e) {
            assertEquals(423, e.getCode().intValue());
            assertTrue(Helpers.stopsLoading(e, context));
            assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ACCOUNT_LOCKED", false));
        }

        // The stored pins are replaced by a single pin. Registration must then fail with
        // SSLPeerUnverifiedException, and the server must hold no account for the address, which
        // shows the request never reached it.
        CertificateStore.saveCertificates(new ArrayList<>(Arrays.asList("sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=")), context);
        try {
            register("pinned@example.org", "+4915100000004");
            fail();
        } catch (SSLPeerUnverifiedException e) {
            assertNull(server.accountIdOf("pinned@example.org"));
        }

        int closedPort;
        // Port 0 makes the socket take a free port, and try-with-resources closes the socket, so a
        // connection to that port is expected to fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ServerConfig.apiHost = "127.0.0.1:" + closedPort;
        try {
            fetchAccount();
            fail();
        } catch (IOException e) {
            // SSLPeerUnverifiedException is itself an IOException, so the assertFalse separates a
            // plain I/O failure from a pin failure.
            assertFalse(e instanceof SSLPeerUnverifiedException);
        }
    }
}
