/*
 * Builds an Intent for one target activity through chained setters, then starts it from the source
 * activity in start(). Each setter stores one value and returns the same launcher, so calls chain
 * and a later call for the same field replaces the earlier one. Nothing is launched until start(),
 * which applies extras, data and flags, starts the activity, then applies the transition and the
 * optional finish, in that order.
 */
package com.dravano.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public final class ActivityLauncher {
    private Uri data;
    private int flags;
    /**
     * -1 makes start() use a plain startActivity; any other value starts the activity for a result
     * with that code.
     */
    private int requestCode = -1;
    private Activity activity;
    private Class<?> target;
    /**
     * Read by start() as an enter and an exit animation resource, in that order.
     */
    private Integer[] animations;
    private Bundle extras;
    private boolean finishAfterStart;

    public ActivityLauncher(final Activity source, final Class<?> target) {
        activity = source;
        this.target = target;
    }

    public final ActivityLauncher withAnimations(final Integer... options) {
        animations = options;
        return this;
    }

    public final ActivityLauncher withExtras(final Bundle extras) {
        this.extras = extras;
        return this;
    }

    public final ActivityLauncher withFinish(boolean finish) {
        finishAfterStart = finish;
        return this;
    }

    public final ActivityLauncher clearTop() {
        // Assigns rather than adds, so this replaces any earlier flag value; start() passes it to
        // setFlags, which replaces every flag on the intent.
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP;
        return this;
    }

    public final void start() {
        final Intent intent = new Intent(activity, target);
        if (null != extras) {
            intent.putExtras(extras);
        }
        if (null != data) {
            intent.setData(data);
        }
        intent.setFlags(flags);
        if (requestCode == -1) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
        // The transition is applied only right after the start call, and only when exactly two
        // resources are given, e.g. {slide_in_left, slide_out_right}; any other count is ignored.
        if ((null != animations) && (animations.length == 2)) {
            activity.overridePendingTransition(animations[0], animations[1]);
        }
        // Finishing the source after starting the target keeps it from being returned to with
        // back.
        if (finishAfterStart) {
            activity.finish();
        }
    }
}
