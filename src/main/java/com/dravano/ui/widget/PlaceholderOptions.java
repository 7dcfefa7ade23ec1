package com.dravano.ui.widget;

import android.graphics.Color;

/**
 * What a BlurredImageView shows until its image arrives.
 */
public enum PlaceholderOptions {
    DEFAULT(Color.BLACK);

    final int color;

    PlaceholderOptions(int color) {
        this.color = color;
    }
}
