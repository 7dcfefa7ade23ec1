/*
 * Checks a Throttler built around a runnable that counts its runs: the first request runs at once,
 * later requests while that run is recent are held and collapse into a single rerun made by
 * flushPending, and once 120000 ms have passed a request runs at once again.
 */
package com.dravano.messagesync;

import static org.junit.Assert.assertEquals;

import com.dravano.ui.SafeRunnable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ThrottlerTest {

    private int runs;
    private final Throttler throttler = new Throttler(new SafeRunnable() {
        @Override
        public void execute() {
            runs++;
        }
    });

    @Test
    public void requestsDuringARunCollapseIntoOneRerun() {
        throttler.request();
        throttler.request();
        throttler.request();
        assertEquals(1, runs);
        throttler.flushPending();
        assertEquals(2, runs);
        throttler.flushPending();
        assertEquals(2, runs);
    }

    @Test
    public void aRunOlderThanTwoMinutesNoLongerBlocks() {
        throttler.request();
        // 120001 ms is one past two minutes, just enough to age the first run out.
        ShadowSystemClock.advanceBy(Duration.ofMillis(120001L));
        throttler.request();
        assertEquals(2, runs);
    }
}
