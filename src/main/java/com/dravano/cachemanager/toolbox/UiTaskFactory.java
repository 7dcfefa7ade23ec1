package com.dravano.cachemanager.toolbox;

import android.content.Context;

import com.dravano.cachemanager.UiTask;

public final class UiTaskFactory {

    private UiTaskFactory() {
    }

    /** The log lines carry the app's package name. */
    public static UiTask create(final Context context) {
        return new UiTask(context.getApplicationContext(), context.getPackageName());
    }
}
