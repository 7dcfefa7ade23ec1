package com.dravano.ui.contactswidget;

import android.graphics.Rect;
import android.view.View;

/**
 * getDropBounds is read when a swipe ends; its top-left is where the frame settles.
 */
public interface DragListener {

    public void onDragStart(View view);

    public void onDragMove(View view);

    /**
     * Returns the bounds a released view is moved to, or null
     */
    public Rect getDropBounds();
}
