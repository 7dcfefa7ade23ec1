/*
 * Checks LocalizationManager against the stub backend's CDN folder. The locale index is read back
 * through the LocalesUris provider, and each dictionary is a CSV file under localization/. Setting
 * a locale makes the application's Resources answer from the downloaded text. Each test first
 * waits in started() for the application's own start-up update, then may change a dictionary file
 * or the stored update time. The tests that change a file restore its bytes in a finally block.
 */
package com.priberio.mirage.localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dravano.api.request.StubBackend;
import com.dravano.application.GlobalContext;
import com.priberio.mirage.R;
import com.priberio.mirage.provider.LocalesUris;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
public class LocalizationManagerTest {

    @BeforeClass
    public static void backend() {
        // Touching StubBackend.SERVER loads and initializes it before any test's application
        // starts up.
        StubBackend.SERVER.baseUrl();
    }

    /**
     * The chosen locale is process-wide; the next test starts without one.
     */
    @After
    public void forgetLocale() throws Exception {
        Field current = LocalizationManager.class.getDeclaredField("currentLocale");
        current.setAccessible(true);
        current.set(null, null);
    }

    @Test
    public void indexIsFetchedAgainOnlyOnceTheLifetimeHasPassed() throws Exception {
        GlobalContext app = started();
        // The start-up update has already listed both locales.
        assertEquals(Arrays.asList("en", "es_ES"), locales());

        Path spanish = StubBackend.CDN.resolve("localization/es_ES.csv");
        byte[] csv = Files.readAllBytes(spanish);
        // With the Spanish file gone, a real refetch becomes visible as es_ES dropping out of the
        // index, while a skipped refetch leaves it listed.
        Files.delete(spanish);
        try {
            new LocalizationManager(app).update();
            assertEquals(Arrays.asList("en", "es_ES"), locales());

            // As if the last update had been two days ago.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putLong("locale.date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)).commit();
            // Now that locale.date is older than the lifetime, update fetches the index again and
            // only en remains.
            new LocalizationManager(app).update();
            assertEquals(Arrays.asList("en"), locales());
        } finally {
            // The original bytes are written back so that later tests find the dictionary again.
            Files.write(spanish, csv);
        }
    }

    @Test
    public void downloadedTextComesBeforeEnglishWhichComesBeforeTheBuiltIn() throws Exception {
        GlobalContext app = started();
        Locale spanish = new Locale("es", "ES");
        new LocalizationManager(app).refreshLocale(spanish);
        LocalizationManager.setLocale(app, spanish);
        // Running the main looper's pending work lets setLocale store the preference and apply the
        // resources before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("es_ES", PreferenceManager.getDefaultSharedPreferences(app).getString("locale", null));

        Resources resources = app.getResources();
        Resources builtIn = app.getBaseContext().getResources();
        // Fallback trace: this key comes from the Spanish file, error_occurred falls back to the
        // English text, and app_name, found in neither, falls back to the built-in resource.
        assertEquals("Idioma", resources.getString(R.string.settings_screen_language));
        assertEquals("Something went wrong. Please try again.", resources.getString(R.string.error_occurred));
        assertEquals(builtIn.getString(R.string.app_name), resources.getString(R.string.app_name));
        // Quantity 1 picks the singular Spanish form and 3 picks the plural; minutes has no
        // Spanish entry, so the English plural is used.
        assertEquals("d\u00eda atr\u00e1s", resources.getQuantityString(R.plurals.days, 1));
        assertEquals("d\u00edas atr\u00e1s", resources.getQuantityString(R.plurals.days, 3));
        assertEquals("minutes ago", resources.getQuantityString(R.plurals.minutes, 3));
    }

    @Test
    public void aRowWithOnlyAKeyLeavesTheOtherRowsImported() throws Exception {
        GlobalContext app = started();
        Locale spanish = new Locale("es", "ES");
        Path dictionary = StubBackend.CDN.resolve("localization/es_ES.csv");
        byte[] csv = Files.readAllBytes(dictionary);
        // A line holding just a key is put before the file's content; the import must skip it and
        // still load the Spanish rows after it.
        Files.write(dictionary, ("error_occurred\n" + new String(csv, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        try {
            new LocalizationManager(app).refreshLocale(spanish);
        } finally {
            Files.write(dictionary, csv);
        }
        LocalizationManager.setLocale(app, spanish);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Idioma", app.getResources().getString(R.string.settings_screen_language));
    }

    /**
     * The application, once its start-up run of LocalizationManager.update() has finished.
     */
    static GlobalContext started() throws InterruptedException {
        GlobalContext app = (GlobalContext) RuntimeEnvironment.getApplication();
        // Polls up to 200 × 100 ms, about 20 seconds, for the start-up sync to end, then asserts
        // that it did.
        for (int i = 0; i < 200 && app.isSyncBusy(); i++) {
            Thread.sleep(100);
        }
        assertFalse(app.isSyncBusy());
        return app;
    }

    /**
     * Reads the locale column of every row of the locales table, in the order the provider returns
     * them.
     */
    private static List<String> locales() {
        List<String> locales = new ArrayList<>();
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(LocalesUris.CONTENT_URI, new String[] { "locale" }, null, null, null);
        while (cursor.moveToNext()) {
            locales.add(cursor.getString(0));
        }
        cursor.close();
        return locales;
    }
}
