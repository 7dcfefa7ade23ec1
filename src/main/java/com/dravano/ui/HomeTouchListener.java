/*
 * Handles touches on home-screen contact views: a press scales the touched view, a release or
 * cancel restores it and may refresh the contact list, and every event is then passed to the
 * screen's release handling. The shared touchActive flag keeps a second down event from pressing
 * another view while one press is active.
 */
package com.dravano.ui;

import android.view.MotionEvent;
import android.view.View;

import com.priberio.mirage.R;

public final class HomeTouchListener implements View.OnTouchListener {
    final HomeScreen screen;

    public HomeTouchListener(final HomeScreen screen) {
        this.screen = screen;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        // Every event counts as user activity, whatever its action.
        screen.onUserTouch();
        final int action = event.getAction();
        if (MotionEvent.ACTION_DOWN == action) {
            if (!screen.touchActive) {
                if (null != v) {
                    // In select mode the whole touched view is scaled; otherwise only its round
                    // contact image wrapper.
                    View selfie = screen.contactsListView.isSelectMode() ? v : v.findViewById(R.id.round_contact_image_wrapper);
                    if ((null != selfie) && (null != screen.scaleTouchListener)) {
                        screen.scaleTouchListener.pressView(selfie, true);
                    }
                    screen.touchActive = true;
                }
            }
        } else if ((MotionEvent.ACTION_UP == action) || (MotionEvent.ACTION_CANCEL == action)) {
            if (null != v) {
                View selfie = screen.contactsListView.isSelectMode() ? v : v.findViewById(R.id.round_contact_image_wrapper);
                if (null != screen.scaleTouchListener) {
                    screen.scaleTouchListener.pressView(selfie, false);
                }
                screen.touchActive = false;
                // A refresh wanted during the press happens only here, once the finger is lifted;
                // in select mode the screen also learns the selection may have changed.
                if (screen.refreshOnRelease) {
                    screen.contactsListView.refreshContacts(screen.pendingUploads);
                    if (screen.contactsListView.isSelectMode()) {
                        screen.onSelectionChanged();
                    }
                }
            }
        }
        screen.handleTouchRelease(v, event);
        // Returning false leaves the event unconsumed, so the view's own handling still runs.
        return false;
    }
}
