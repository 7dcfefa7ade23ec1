/*
 * Exercises the settings activity's list, web pane and link handling. Rows 0 to 3 load pages into
 * the web view, row 5 sends a support mail through a chooser, and the footer shows the app
 * version. The web view's client hands mailto and video links to other activities and lets plain
 * pages load. Each test starts from reset repositories, and click taps a row and then runs the
 * main looper so that posted work completes before the checks.
 */
package com.dravano.ui.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.TextView;

import com.dravano.api.request.StubBackend;
import com.dravano.application.GlobalContext;
import com.dravano.net.NetUtil;
import com.dravano.net.ServerUrls;
import com.dravano.tracking.EventTracker;
import com.priberio.mirage.R;
import com.priberio.mirage.data.RepositoryReset;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
public class SettingsScreenFragmentTest {

    @BeforeClass
    public static void backend() {
        StubBackend.SERVER.baseUrl();
    }

    /** The home screen, which opens this screen, has started the tracking session. */
    @Before
    public void asFromTheHomeScreen() throws Exception {
        // Resets the repositories before each test so that one test's data does not carry into the
        // next.
        RepositoryReset.reset();
        EventTracker.getInstance().startSessionAll(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pagesOpenInTheWebViewAndBackClosesThemFirst() {
        SettingsScreenFragment settings = Robolectric.buildActivity(SettingsScreenFragment.class).setup().get();
        WebView web = settings.findViewById(R.id.web_view);
        // These paths belong to rows 0 to 3 in order; the query on the second path is part of the
        // expected URL, so it must match exactly, as in webUrl + "/web/how?v=1.0" for row 1.
        String[] pages = {"/web/about", "/web/how?v=1.0", "/web/terms", "/web/privacy"};
        for (int row = 0; row < pages.length; row++) {
            click(settings, row);
            String url = ServerUrls.webUrl + pages[row];
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
            assertEquals(View.VISIBLE, web.getVisibility());
            // Fetching the same URL from the stub server confirms that it serves an HTML page, not
            // only that the view was pointed at it.
            assertTrue(new String(NetUtil.fetchBytes(url), StandardCharsets.UTF_8).contains("<html"));
            // The first back closes the page by hiding the view and blanking it with about:blank,
            // while the activity stays open; with no page open, the next back finishes the
            // activity.
            settings.onBackPressed();
            assertEquals(View.INVISIBLE, web.getVisibility());
            assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        }
        assertTrue(!settings.isFinishing());
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void contactUsMailCarriesTheDeviceAndTheFooterTheVersion() {
        SettingsScreenFragment settings = Robolectric.buildActivity(SettingsScreenFragment.class).setup().get();
        ListView list = settings.getListView();
        // The footer comes after the six rows, so it is the adapter's item at position 6.
        View footer = list.getAdapter().getView(6, null, list);
        assertEquals("Version 1.0 (1)", ((TextView) footer.findViewById(R.id.version)).getText().toString());

        click(settings, 5);
        // Row 5 starts a chooser that wraps a SENDTO mail; the scheme-specific part of its mailto
        // data is the address.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@mirage.example", mail.getData().getSchemeSpecificPart());
        // The body leaves three blank lines for the user's text, then gives the device maker,
        // model, Android release and app version.
        assertEquals("\n\n\nSent from my device:\n" + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid "
                + Build.VERSION.RELEASE + "\nMIRAGE version 1.0 (1)", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mailAndVideoLinksOnAPageLeaveTheWebView() {
        SettingsScreenFragment settings = Robolectric.buildActivity(SettingsScreenFragment.class).setup().get();
        WebView web = settings.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A true return means the client handled the link itself. The mailto is split on &, and
        // percent escapes are decoded, so %20 becomes a space and %0A a newline; to and cc each
        // become one-element arrays.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:help@mirage.example&cc=cc@mirage.example&subject=Hi%20there&body=One%0ATwo"));
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"help@mirage.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"cc@mirage.example"}, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals("Hi there", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("One\nTwo", mail.getStringExtra(Intent.EXTRA_TEXT));

        // A .mp4 link goes out to a viewer typed video/mp4, while a plain page returns false so
        // that the web view loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(web, ServerUrls.webUrl + "/web/intro.mp4"));
        assertEquals("video/mp4", shadowOf(settings).getNextStartedActivity().getType());
        assertFalse(client.shouldOverrideUrlLoading(web, ServerUrls.webUrl + "/web/terms"));
    }

    @Test
    public void mailLinkWithTheBodyBeforeTheSubjectAndAQuestionMark() {
        SettingsScreenFragment settings = Robolectric.buildActivity(SettingsScreenFragment.class).setup().get();
        WebView web = settings.findViewById(R.id.web_view);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The address may be followed by ? or &, and the body may come before the subject; both
        // forms must give the same fields.
        for (String link : new String[] {"mailto:help@mirage.example?body=Hi&subject=Hello", "mailto:help@mirage.example&body=Hi&subject=Hello"}) {
            assertTrue(client.shouldOverrideUrlLoading(web, link));
            Intent mail = shadowOf(settings).getNextStartedActivity();
            assertArrayEquals(new String[] {"help@mirage.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    private static void click(SettingsScreenFragment settings, int row) {
        // Position and id are both the row, and idling runs the work the click posted.
        settings.getListView().performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
