package com.dravano.cachemanager;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Hands work to the main thread and writes the app's log lines.
 */
public final class UiTask {

    private final String tag;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UiTask(final String tag) {
        this.tag = tag;
    }

    public final void log(final String message) {
        Log.d(tag, message);
    }

    /** Runs the task on the main thread: at once when called there, otherwise posted. */
    public final void run(final Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
