/*
 * Robolectric tests of the rate prompt that AppSessionPrefs shows after ten usages of a plain
 * activity. Setup stores a prompt time two days back and three entrances on a fresh prefs
 * singleton. A rating of 3 then opens a feedback mail chooser, and a rating of 3.5 opens the store
 * listing; each closes the dialog. Whether the prompt comes back is checked by running ten more
 * usages and finding ShadowDialog's latest dialog unchanged.
 */
package com.dravano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.RatingBar;

import com.dravano.session.AppSessionPrefs;
import com.priberio.mirage.R;
import com.priberio.mirage.data.RepositoryReset;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateUsDialogTest {

    private Activity activity;

    /** A user who installed two days ago and has opened the app three times. */
    @Before
    public void seasonedUser() throws Exception {
        RepositoryReset.reset();
        // commit() writes synchronously, so the value is stored before the singleton is rebuilt
        // below and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("user_details_shared_pref_file", 0).edit()
                .putLong("rate_us_when", System.currentTimeMillis() - Duration.ofDays(2).toMillis()).commit();
        Field instance = AppSessionPrefs.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static instance by reflection makes getInstance build a new prefs object
        // instead of reusing one left by an earlier test.
        instance.set(null, null);
        for (int i = 0; i < 3; i++) {
            AppSessionPrefs.getInstance().incrementEntranceCounter();
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void tenthUsageOffersItAndALowRatingWritesFeedback() {
        // Usage alone starts no activity; the prompt appears only as a dialog.
        assertNull(useTenTimes());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        ((RatingBar) dialog.findViewById(R.id.mirage_rating_bar)).setRating(3f);
        // The low rating starts a chooser whose EXTRA_INTENT carries the mail intent checked
        // below.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("feedback@mirage.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Mirage feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Here is how Mirage could be better:\n\n\n\n\n"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\nMIRAGE version 1.0"));
        assertFalse(dialog.isShowing());
        // Chosen once, it is never offered again.
        assertNull(useTenTimes());
        // After a rating, ten more usages show no new dialog, so the latest dialog is still the
        // first one.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aHighRatingOpensTheStoreAndNotNowWaitsAgain() {
        useTenTimes();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.not_now_btn).performClick();
        assertFalse(dialog.isShowing());
        useTenTimes();
        // After "not now", ten more usages in the same run show no new dialog either.
        assertEquals(dialog, ShadowDialog.getLatestDialog());

        // Built and shown directly, this dialog does not depend on the usage count.
        RateUsDialog rate = new RateUsDialog(activity);
        rate.show();
        ((RatingBar) rate.dialog.findViewById(R.id.mirage_rating_bar)).setRating(3.5f);
        // A rating of 3.5 counts as high, where 3 counted as low.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.priberio.mirage", store.getDataString());
        assertFalse(rate.isShowing());
    }

    /** Ten usages, then the three seconds the prompt waits; the activity started nothing. */
    private Intent useTenTimes() {
        // Runs whatever is already posted, so it is not mixed into the three-second wait.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 10; i++) {
            AppSessionPrefs.getInstance().onUsage(activity);
        }
        // Advances the main looper's clock by three seconds so a delayed prompt gets shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // getNextStartedActivity removes the intent it returns, so each call sees only activities
        // started since the previous call.
        return shadowOf(activity).getNextStartedActivity();
    }
}
