/*
 * Checks what request listeners receive when a call fails: once when the backend rejects a wrong
 * SMS code, and once when the API address points at a port nothing listens on. Each request hands
 * its answer to a StubBackend.Result, and get() blocks the test thread until it arrives. The
 * repository is reset before each test.
 */
package com.dravano.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dravano.api.request.StubBackend.Result;
import com.dravano.application.GlobalContext;
import com.dravano.net.ServerUrls;
import com.dravano.net.response.SingleObjectResponse;
import com.dravano.net.response.StatusResponse;
import com.priberio.mirage.data.RepositoryReset;

import java.net.ServerSocket;
import java.net.URI;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
public class ErrorPathsTest {

    @BeforeClass
    public static void backend() {
        // Touching SERVER runs StubBackend's static initializer, which starts the stub server and
        // sets mirage.server before any request reads it.
        StubBackend.SERVER.baseUrl();
    }

    /**
     * Robolectric ends each test's application with onTerminate, which closes the repository;
     * each test opens the database of its own application, as a new start of the app would.
     */
    @Before
    public void freshRepository() throws Exception {
        RepositoryReset.reset();
    }

    @Test
    public void aWrongSmsCodeIsReportedWithItsCode() {
        Result<StatusResponse> registration = new Result<>();
        new RegistrationRequest(registration, "+447700900701", "44");
        // The registration must be answered first; otherwise the code exchange could reach the
        // server before a code exists for this telephone.
        registration.get();
        Result<AccessTokenResult> token = new Result<>();
        // "abcd" is not the code the server issued, which login reads from SERVER.smsCode. The
        // answer carries no token, and the test expects error code 2007.
        new PrivateAccessTokenRequest(token, "+447700900701", "abcd");
        AccessTokenResult result = token.get();
        assertNull(result.accessToken);
        assertEquals(2007, result.errorCode);
    }

    @Test
    public void withTheServerDownListenersGetNothing() throws Exception {
        // Logs in while the server is still reachable, so the requests below carry a token.
        StubBackend.login("+447700900702");
        String api = ServerUrls.apiUrl;
        URI server = URI.create(api);
        // Port 0 makes the socket take a free port, and the try block closes it at once, so
        // connections to that port are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            // ServerUrls.apiUrl is a static field, so the requests below pick up this address.
            ServerUrls.apiUrl = server.getScheme() + "://" + server.getHost() + ":" + closed.getLocalPort() + "/";
        }
        try {
            Result<StatusResponse> registration = new Result<>();
            new RegistrationRequest(registration, "+447700900702", "44");
            // On a connection failure the listener is called with null, which Result stores as
            // NONE and get() returns as null.
            assertNull(registration.get());
            Result<SingleObjectResponse> me = new Result<>();
            new MeRequest(me);
            assertNull(me.get());
        } finally {
            // Restored in finally so later tests in the same JVM reach the stub server again.
            ServerUrls.apiUrl = api;
        }
    }
}
