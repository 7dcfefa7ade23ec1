/*
 * Static helpers for the UI: toasts that can be shown from any thread, activity launches with set
 * transitions through ActivityLauncher, fragments added to a host activity, and snapshots of a
 * view as a bitmap.
 */
package com.dravano.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.dravano.ui.group.AddMembersFragment;
import com.dravano.ui.tutorial.TutorialFragment;
import com.dravano.widget.CustomToast;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Message3;

import java.io.Serializable;
import java.util.List;

public final class ScreenNavigator {

	public static void showToastRes(final Context context, final int resId, final int duration) {
		// getText keeps any styling in the string resource.
		CharSequence message = context.getResources().getText(resId);
		showToast(context, message, duration);
	}

	/**
	 * A null context shows nothing. An Activity gets the toast on its UI thread; any other context
	 * gets it through the main looper.
	 */
	public static void showToast(final Context context, final CharSequence text, final int duration) {
		if (null != context) {
			if (context instanceof Activity) {
				final Activity activity = (Activity)context;
				activity.runOnUiThread(new SafeRunnable() {
					@Override
					public final void execute() {
						CustomToast.create(activity, text, duration).show();
					}
				});
			}
			else {
				// Posted to the main looper, so the calling thread does not wait for the toast.
				final Handler handler = new Handler(Looper.getMainLooper()) {
					@Override
					public final void handleMessage(final Message msg) {
						CustomToast.create(context, text, duration).show();
					}
				};
				// A new handler is made for each call, and this one message shows the toast once.
				handler.sendEmptyMessage(0);
			}
		}
	}

	public static void openHome(final Activity source, final boolean slideRight) {
		Integer[] animations;
		if (slideRight) {
			// A 0 enter animation means no enter animation; the exit slides in from the bottom.
			animations = new Integer[] {R.anim.slide_in_left, R.anim.slide_out_right};
		}
		else {
			animations = new Integer[] {0, R.anim.slide_in_bottom};
		}
		// With CLEAR_TOP, an existing HomeScreen in the task is brought back with the activities
		// above it closed, and the source finishes.
		new ActivityLauncher(source, HomeScreen.class).withAnimations(animations).withFinish(true).clearTop().start();
	}

	public static void openProfile(final Activity activity, final boolean finish, final int screenType) {
		final Integer[] animations = {R.anim.slide_in_right, R.anim.slide_out_left};
		ActivityLauncher launcher = new ActivityLauncher(activity, ProfileScreen.getScreenClass());
		Bundle extra = new Bundle();
		// The profile screen reads its mode under the key "screen type".
		extra.putInt("screen type", screenType);
		launcher.withExtras(extra);
		launcher.withFinish(finish).withAnimations(animations).start();
	}

	public static TutorialFragment openTutorial(final HomeScreen activity) {
		final FragmentManager manager = activity.getSupportFragmentManager();
		final FragmentTransaction transaction = manager.beginTransaction();
		final TutorialFragment tutorial = (TutorialFragment)Fragment.instantiate(activity, TutorialFragment.class.getName(), null);
		transaction.add(R.id.camera_activity, tutorial, TutorialFragment.TAG);
		// commit throws IllegalStateException once the activity has saved its state; the fallback
		// adds the same fragment again in a new transaction that tolerates losing that state.
		try {
			transaction.commit();
		} catch (final IllegalStateException e) {
			new StringBuilder().append("Caught exception when committing fragment - ").append(e);
			manager.beginTransaction().add(R.id.camera_activity, tutorial, TutorialFragment.TAG).commitAllowingStateLoss();
		}
		// The fragment is returned right away; a commit is carried out later, so it may not be
		// attached yet.
		return tutorial;
	}

	public static void openGroupFragment(final FragmentActivity activity, final String groupId, List<Message3> members, String groupName, String groupPicture, int container) {
		final FragmentManager manager = activity.getSupportFragmentManager();
		final FragmentTransaction transaction = manager.beginTransaction();
		Bundle args = new Bundle();
		// A group id means an existing group with its members, and the list must be Serializable
		// or the cast fails; without an id a new group is described by name and picture.
		if (!TextUtils.isEmpty(groupId)) {
			args.putString("group id", groupId);
			args.putSerializable("group members", (Serializable)members);
		} else {
			args.putString("group name", groupName);
			args.putString("group picture", groupPicture);
		}

		final AddMembersFragment tutorial = (AddMembersFragment)Fragment.instantiate(activity, AddMembersFragment.class.getName(), args);
		transaction.setCustomAnimations(R.anim.slide_in_fragment, R.anim.slide_out_right);
		transaction.add(container, tutorial);
		transaction.commit();
	}

	public static Bitmap captureBitmap(View view) {
		Bitmap result = null;
		if (null != view) {
			// A view with zero width or height makes createBitmap throw IllegalArgumentException;
			// RGB_565 keeps no alpha, so transparent areas come out black.
			result = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
			view.draw(new Canvas(result));
		}
		return result;
	}
}
