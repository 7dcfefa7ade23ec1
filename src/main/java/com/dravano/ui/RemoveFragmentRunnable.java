/*
 * Removes the captured fragment through the home screen's fragment manager, then, when asked, lets
 * an attached tutorial fragment schedule its tips; the tutorial step runs even if no removal
 * happened.
 */
package com.dravano.ui;

import android.support.v4.app.Fragment;

/**
 * Removes a fragment; with checkTutorial, the tutorial's tips are rescheduled once it is gone.
 */
final class RemoveFragmentRunnable implements Runnable {
	final HomeScreen owner;
	final boolean val$checkTutorial;
	final Fragment val$fragment;

	RemoveFragmentRunnable(HomeScreen homeScreen, boolean checkTutorial, Fragment fragment) {
		this.owner = homeScreen;
		this.val$checkTutorial = checkTutorial;
		this.val$fragment = fragment;
	}

	@Override
	public final void run() {
		if (val$fragment.isAdded() && !owner.isFinishing()) {
			// This allows the commit after the activity saved its state, where plain commit would
			// throw.
			owner.getSupportFragmentManager().beginTransaction().remove(val$fragment).commitAllowingStateLoss();
		}
		if (val$checkTutorial && owner.tutorialFragment != null && owner.tutorialFragment.isAdded()) {
			owner.tutorialFragment.scheduleTipsIfIdle();
		}
	}
}
