/*
 * Tests how ConfigurationManager refreshes from the stub backend's CDN copy. The bundled file is
 * read first and then the server's file. An update re-parses only when the served file has
 * changed. A failed download keeps the last good file. A SharingServices block with only an
 * Enabled element does not stall the update. Each test edits
 * clients_data/mirage/android/config.xml inside StubBackend.CDN and writes the original back in
 * finally, because that copy is shared by every test in the JVM. Before each test, the startup
 * refresh must have stored the served file's checksum, so no test races that background work.
 */
package com.dravano.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dravano.api.request.StubBackend;
import com.dravano.application.GlobalContext;
import com.priberio.mirage.contacts.services.ServiceContactsManager;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
public class ConfigurationManagerTest {

    /**
     * Put in place of the served "<Enabled>false</Enabled>"; the test then expects
     * ServiceContactsManager to be enabled with one service named Chat.
     */
    private static final String SERVICES = "<Enabled>true</Enabled>\n"
            + "        <Service>\n"
            + "            <Name>Chat</Name>\n"
            + "            <PackageName>com.example.chat</PackageName>\n"
            + "            <StoreLink>http://store.example/chat</StoreLink>\n"
            + "        </Service>";

    @BeforeClass
    public static void backend() {
        StubBackend.SERVER.baseUrl();
    }

    /**
     * GlobalContext.onCreate refreshes the configuration in the background (bundled file, then the
     * server's); waits until it stored the served file's checksum, which ends that refresh.
     */
    @Before
    public void startupRefresh() throws Exception {
        // The checksums preference file gets its "server" entry only after the served file has
        // been handled.
        SharedPreferences checksums = GlobalContext.getPreferences("config_files_cheksums");
        // Polls every 10 ms with a 20-second deadline, so a refresh that never finishes fails with
        // a message instead of hanging.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (checksums.getString("server", null) == null) {
            assertTrue("no configuration refresh at start", System.nanoTime() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void bundledConfigIsReadThenTheServersAndReadAgainWhenItChanges() throws Exception {
        // setContext returns the manager itself, which allows the chained call.
        ConfigurationManager config = ConfigurationManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        // These values come from the configuration before any edit, so they are the shipped ones.
        assertEquals("true", config.getString("Misc.LoginShowWhyWeNeedTelephoneDialog"));
        assertEquals(65536, config.getInt("NetworkMisc.UploadInChunksChunkSize", 0));
        long parsed = config.getLastParsingTime();

        // The clock moves forward one minute, so a re-parse during update would change the parsing
        // time by at least that much.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        config.update(null);
        // The served file is unchanged, so the update did not re-parse and the parsing time stays
        // the same.
        assertEquals(parsed, config.getLastParsingTime());

        Path served = StubBackend.CDN.resolve("clients_data/mirage/android/config.xml");
        String original = new String(Files.readAllBytes(served), StandardCharsets.UTF_8);
        try {
            // Changing 65536 to 32768 makes the new file visible through the chunk size.
            Files.write(served, original.replace("65536", "32768").replace("<Enabled>false</Enabled>", SERVICES)
                    .getBytes(StandardCharsets.UTF_8));
            config.update(null);
            assertEquals(32768, config.getInt("NetworkMisc.UploadInChunksChunkSize", 0));
            assertTrue(ServiceContactsManager.getInstance().isEnabled());
            assertEquals("com.example.chat", ServiceContactsManager.getInstance().getService("Chat").getPackageName());
        } finally {
            // The original bytes are written back even if an assertion fails.
            Files.write(served, original.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void failedDownloadKeepsTheLastGoodConfiguration() throws Exception {
        ConfigurationManager config = ConfigurationManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        Path served = StubBackend.CDN.resolve("clients_data/mirage/android/config.xml");
        String original = new String(Files.readAllBytes(served), StandardCharsets.UTF_8);
        // The edited file that should survive the failed update.
        String good = original.replace("65536", "32768");
        try {
            Files.write(served, good.getBytes(StandardCharsets.UTF_8));
            // Must succeed while the server is up, so that the good file is the last one stored.
            config.update(null);
            assertEquals(32768, config.getInt("NetworkMisc.UploadInChunksChunkSize", 0));

            // The server is down for the next update.
            StubBackend.SERVER.stop();
            try {
                // With the server stopped, this download fails.
                config.update(null);
            } finally {
                // Restarts the server on the same port from mirage.server, inside finally, so
                // later tests can still reach a server even if the update throws.
                StubServer.start(URI.create(System.getProperty("mirage.server")).getPort());
            }
            // The app's own copy, config.xml in its files directory, still holds the good file
            // after the failed download.
            Path kept = RuntimeEnvironment.getApplication().getFileStreamPath("config.xml").toPath();
            assertEquals(good, new String(Files.readAllBytes(kept), StandardCharsets.UTF_8));
            assertEquals(32768, config.getInt("NetworkMisc.UploadInChunksChunkSize", 0));
        } finally {
            Files.write(served, original.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void sharingServicesWithoutAttributesDoesNotHangTheUpdate() throws Exception {
        ConfigurationManager config = ConfigurationManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        Path served = StubBackend.CDN.resolve("clients_data/mirage/android/config.xml");
        String original = new String(Files.readAllBytes(served), StandardCharsets.UTF_8);
        try {
            // Turns the threshold to 900000 and inserts after it a SharingServices block that
            // holds only Enabled, with no other elements or attributes.
            Files.write(served, original.replace("65536", "32768").replace("<ThresholdMs>1800000</ThresholdMs>",
                    "<ThresholdMs>900000</ThresholdMs>\n        <SharingServices>\n"
                            + "            <Enabled>true</Enabled>\n        </SharingServices>")
                    .getBytes(StandardCharsets.UTF_8));
            // Off the test thread, as the app runs it, so a parse that never ends fails the test
            // instead of hanging it.
            FutureTask<Void> update = new FutureTask<>(() -> config.update(null), null);
            // Runs the update on the AsyncTask pool, as the app does; get with a 20-second limit
            // throws TimeoutException if the parse never ends.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(update);
            update.get(20, TimeUnit.SECONDS);
            // Both edits read back, which shows the update parsed the whole new file, including
            // the part around the inserted block.
            assertEquals(32768, config.getInt("NetworkMisc.UploadInChunksChunkSize", 0));
            assertEquals(900000, config.getLong("UpdateFromAddressBook.ThresholdMs", 0));
        } finally {
            Files.write(served, original.getBytes(StandardCharsets.UTF_8));
        }
    }
}
