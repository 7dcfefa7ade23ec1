/*
 * Keeps a task from being started again while it is marked running: a request in that state is
 * remembered and replayed once by flushPending(), and a stale running mark is ignored.
 */
package com.dravano.messagesync;

import android.os.SystemClock;

import com.dravano.ui.SafeRunnable;

public final class Throttler {

    private long lastRunTime;
    private boolean running, pending;
    private final SafeRunnable task;

    public Throttler(SafeRunnable task) {
        this.task = task;
    }

    /**
     * Clears only the running mark; a pending request stays until the next flushPending().
     */
    public final void reset() {
        running = false;
    }

    /**
     * Two requests during a run collapse into one rerun here.
     */
    public final void flushPending() {
        running = false;
        if (pending) {
            pending = false;
            run();
        }
    }

    public final void request() {
        final long currentTime = SystemClock.uptimeMillis();
        // a run that started more than two minutes ago is no longer treated as running
        if (currentTime > lastRunTime + 120000L) {
            running = false;
        }
        if (running) {
            pending = true;
        } else {
            run();
        }
    }

    /**
     * A throwing task clears the running mark so the next request is not held back.
     */
    private void run() {
        running = true;
        lastRunTime = SystemClock.uptimeMillis();
        try {
            task.execute();
        } catch (Throwable e) {
            running = false;
        }
    }
}
