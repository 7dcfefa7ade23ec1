package com.dravano.api.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dravano.net.response.OptionalObjectResponse;
import com.dravano.net.response.PairResponse;
import com.dravano.net.response.StatusResponse;
import com.priberio.mirage.data.Message3;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import stubs.server.StubServer;

/**
 * The stand-in backend every network test shares (ServerUrls reads mirage.server once), serving a
 * copy of stubs/server/cdn that tests may change, and a listener to wait on.
 */
public final class StubBackend {
    public static final Path CDN;
    public static final StubServer SERVER;

    static {
        try {
            Path source = Paths.get("stubs/server/cdn");
            CDN = Files.createTempDirectory("mirage-cdn");
            try (Stream<Path> files = Files.walk(source)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path copy = CDN.resolve(source.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(copy);
                    } else {
                        Files.copy(file, copy);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("mirage.cdn", CDN.toString());
        // The build reserves the port and sets mirage.server for the whole test JVM (see pom.xml).
        String server = System.getProperty("mirage.server", "http://127.0.0.1:0");
        SERVER = StubServer.start(Integer.parseInt(server.substring(server.lastIndexOf(':') + 1)));
        System.setProperty("mirage.server", SERVER.baseUrl());
    }

    private StubBackend() {
    }

    /**
     * Registers the telephone and exchanges its SMS code for a token, which later requests carry.
     */
    public static AccessTokenResult login(String telephone) {
        Result<StatusResponse> registration = new Result<>();
        new RegistrationRequest(registration, telephone, "44");
        assertTrue(registration.get().success);
        Result<AccessTokenResult> token = new Result<>();
        new PrivateAccessTokenRequest(token, telephone, SERVER.smsCode(telephone));
        AccessTokenResult result = token.get();
        assertNotNull(result.accessToken);
        return result;
    }

    /**
     * Signs the telephone in under the username and returns that user as others find it.
     */
    public static Message3 user(String telephone, String username) {
        login(telephone);
        ProfileUpdate update = new ProfileUpdate();
        update.username = username;
        Result<OptionalObjectResponse> put = new Result<>();
        new PutMeRequest(put, update);
        put.get();
        Result<PairResponse> found = new Result<>();
        new PostSearchUserRequest(found, username);
        return (Message3) found.get().contact;
    }

    /**
     * Hands the result of one request to the test thread.
     */
    public static final class Result<T extends BaseResult> implements ResultListener<T> {
        private static final Object NONE = new Object();
        private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();

        @Override
        public void onResult(T data) {
            results.add(data == null ? NONE : data);
        }

        @SuppressWarnings("unchecked")
        public T get() {
            try {
                Object result = results.poll(20, TimeUnit.SECONDS);
                assertNotNull("no answer", result);
                return result == NONE ? null : (T) result;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void assertSuccess(BaseResult result) {
        assertNotNull(result);
        assertEquals(result.error, true, result.success);
    }
}
