/*
 * Checks that choosing Spanish in the language pane of the settings activity changes four things:
 * the app's stored locale, the activity's resource configuration, the pane's preference value and
 * the locale the stub backend keeps for the logged-in user. The test logs in, waits for the app's
 * sync to go idle, opens the settings activity, clicks its fifth row, then clicks the es_ES row.
 * Work finished on other threads is checked through await.
 */
package com.dravano.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dravano.api.request.StubBackend;
import com.dravano.application.GlobalContext;
import com.dravano.net.NetUtil;
import com.dravano.net.ServerUrls;
import com.priberio.mirage.R;
import com.priberio.mirage.localization.LocalizationManager;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
public class LanguageFragmentTest {

    /**
     * Locale equality compares language and country, so a locale of "es" alone would not match
     * this value.
     */
    private static final Locale SPANISH = new Locale("es", "ES");

    @BeforeClass
    public static void backend() {
        StubBackend.SERVER.baseUrl();
    }

    @Test
    public void choosingALanguageAppliesItAndTellsTheServer() throws Exception {
        // The access token is kept so that settingOnServer can read this user's settings back from
        // the server.
        String token = StubBackend.login("+447700900601").accessToken;
        GlobalContext app = (GlobalContext) RuntimeEnvironment.getApplication();
        assertTrue(await(() -> !app.isSyncBusy()));
        ActivityController<SettingsScreenFragment> controller = Robolectric.buildActivity(SettingsScreenFragment.class).setup();
        SettingsScreenFragment settings = controller.get();
        // Row 4 opens the language pane in the detail container, and idling runs the fragment
        // transaction so that findFragmentById finds it.
        settings.getListView().performItemClick(null, 4, 4);
        shadowOf(Looper.getMainLooper()).idle();

        LanguageFragment language = (LanguageFragment) settings.getFragmentManager().findFragmentById(R.id.detail_fragment);
        PreferenceScreen screen = language.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        // Finds the es_ES row by identity and taps it through the screen; if no row matches,
        // nothing is clicked and the await below fails when its time runs out.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == language.findPreference("locale.es_ES")) {
                screen.onItemClick(language.getListView(), null, i, i);
            }
        }
        assertTrue(await(() -> "es_ES".equals(settingOnServer(token))));
        assertEquals(SPANISH, LocalizationManager.getLocale(app));
        assertEquals(SPANISH, settings.getResources().getConfiguration().locale);
        assertTrue(await(() -> "es_ES".equals(language.localePreference.getValue())));
        // Back from the language pane: the screen's title is the downloaded Spanish one.
        assertEquals("Ajustes", ((TextView) settings.findViewById(R.id.top_bar).findViewById(android.R.id.title)).getText().toString());
        controller.pause().stop().destroy();
    }

    private static String settingOnServer(String token) {
        // Reads payload.locale from the user's settings reply, and gives null when the reply is
        // not JSON so that await keeps polling.
        byte[] reply = NetUtil.fetchBytes(ServerUrls.apiUrl + "me/settings?access_token=" + token);
        try {
            return new JSONObject(new String(reply, StandardCharsets.UTF_8)).optJSONObject("payload").optString("locale");
        } catch (org.json.JSONException e) {
            return null;
        }
    }

    /** Runs the main looper, letting the worker and network threads answer, until the condition holds. */
    private static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Runs at most 400 rounds, each advancing the main looper's clock by 50 ms and sleeping 25
        // ms for other threads, so a failure takes about 10 s; the final check decides the result.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        return condition.getAsBoolean();
    }
}
