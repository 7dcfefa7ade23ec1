package com.dravano.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravano.api.request.StubBackend;
import com.dravano.application.GlobalContext;
import com.priberio.mirage.contacts.services.ServiceContactsManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
public class ConfigurationManagerTest {

    private static final String SERVICES = "<Enabled>true</Enabled>\n"
            + "        <Service>\n"
            + "            <Name>Chat</Name>\n"
            + "            <PackageName>com.example.chat</PackageName>\n"
            + "            <StoreLink>http://store.example/chat</StoreLink>\n"
            + "        </Service>";

    /**
     * A first start: the singletons that hold the earlier tests' preferences begin anew.
     */
    @Before
    public void freshStart() throws Exception {
        StubBackend.SERVER.baseUrl();
        for (Class<?> type : new Class<?>[] {ConfigurationManager.class, ConfigParser.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    @Test
    public void bundledConfigIsReadThenTheServersAndReadAgainWhenItChanges() throws Exception {
        ConfigurationManager config = ConfigurationManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        config.update(null);
        assertEquals("true", config.getString("Misc.LoginShowWhyWeNeedTelephoneDialog"));
        assertEquals(65536, config.getInt("NetworkMisc.UploadInChunksChunkSize", 0));
        long parsed = config.getLastParsingTime();

        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        config.update(null);
        assertEquals(parsed, config.getLastParsingTime());

        Path served = StubBackend.CDN.resolve("clients_data/mirage/android/config.xml");
        String original = new String(Files.readAllBytes(served), StandardCharsets.UTF_8);
        try {
            Files.write(served, original.replace("65536", "32768").replace("<Enabled>false</Enabled>", SERVICES)
                    .getBytes(StandardCharsets.UTF_8));
            config.update(null);
            assertEquals(32768, config.getInt("NetworkMisc.UploadInChunksChunkSize", 0));
            assertTrue(ServiceContactsManager.getInstance().isEnabled());
            assertEquals("com.example.chat", ServiceContactsManager.getInstance().getService("Chat").getPackageName());
        } finally {
            Files.write(served, original.getBytes(StandardCharsets.UTF_8));
        }
    }
}
