package com.dravano.ui.widget.allmessages;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of one conversation in the all-messages grid, kept as the item view's tag.
 */
final class ConversationItemHolder {
    private static final float ATTACHED_ALPHA = 0.5f;
    private static final long HIGHLIGHT_MS = 150;

    ConversationGroup group;
    View root;
    TextView counter;
    ImageView avatar;
    TextView nameText;
    ImageView verifiedIcon;

    /**
     * False while the item hangs on the garbage widget, about to be thrown away.
     */
    final void setReleased(boolean released) {
        avatar.setAlpha(released ? 1f : ATTACHED_ALPHA);
        counter.setVisibility(released ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * A short pulse that points the item out as it comes back to the grid.
     */
    final void setHighlighted(boolean highlighted) {
        if (highlighted) {
            root.animate().scaleX(1.15f).scaleY(1.15f).setDuration(HIGHLIGHT_MS).withEndAction(new Runnable() {
                @Override
                public void run() {
                    root.animate().scaleX(1f).scaleY(1f).setDuration(HIGHLIGHT_MS);
                }
            });
        } else {
            root.animate().cancel();
            root.setScaleX(1f);
            root.setScaleY(1f);
        }
    }
}
