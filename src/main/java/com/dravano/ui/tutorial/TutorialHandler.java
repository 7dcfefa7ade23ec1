package com.dravano.ui.tutorial;

import android.os.Handler;
import android.os.Message;

/**
 * Shows the tutorial's steps. A message's what is the stage to show: 0 the team contact's tip,
 * 1 the counter's, 2 the team tip's second part, 3 and 4 the two parts of the capture tips, and 5
 * the tip for finding new contacts.
 */
final class TutorialHandler extends Handler {
    private final TutorialFragment fragment;

    TutorialHandler(TutorialFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg) {
        // A step that comes due after the fragment has left the screen is dropped.
        if (!fragment.isAdded() || fragment.rootView == null) {
            return;
        }
        switch (msg.what) {
            case 0:
                fragment.showTeamTips(true);
                break;
            case 1:
                fragment.showCounterTips();
                break;
            case 2:
                fragment.showTeamTips(false);
                break;
            case 3:
                fragment.showEducationTips(true);
                break;
            case 4:
                fragment.showEducationTips(false);
                break;
            case 5:
                fragment.showSearchContactTip();
                break;
            default:
                break;
        }
    }
}
