/*
 * Receives a Bundle along with a Refreshable to call once that bundle has been handled.
 */
package com.dravano.ui;

import android.os.Bundle;

import com.priberio.mirage.Refreshable;

public interface BundleCallback {
	public void onBundleReady( Bundle data, Refreshable callback );
}
