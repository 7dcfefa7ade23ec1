/*
 * Reports that a view was pressed and later released.
 */
package com.dravano.ui.contactswidget;

import android.view.View;

public interface ViewPressCallback {
    public void onViewPressed(View v);

    public void onViewReleased(View v);
}
