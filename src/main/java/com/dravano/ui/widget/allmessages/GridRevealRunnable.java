package com.dravano.ui.widget.allmessages;

import android.view.View;

import com.dravano.animation.AnimationStrength;
import com.dravano.animation.ViewAnimations;

final class GridRevealRunnable implements Runnable {
    final AllMessagesGridView grid;

    GridRevealRunnable(AllMessagesGridView grid) {
        this.grid = grid;
    }

    @Override
    public final void run() {
        grid.setVisibility(View.VISIBLE);
        // Items bounce in in conversation order, with the more button last when it is in use.
        ViewAnimations.bounceScaleStaggered(grid.orderedViews(), null, AnimationStrength.Medium, false);
    }
}
