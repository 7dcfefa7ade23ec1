package com.dravano.cachemanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Hands work to the main thread and writes the app's log lines.
 */
public final class UiTask {

    private final Context context;
    private final String tag;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UiTask(final Context context, final String tag) {
        this.context = context;
        this.tag = tag;
    }

    /** The application the work is done for. */
    public final Context getContext() {
        return context;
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
