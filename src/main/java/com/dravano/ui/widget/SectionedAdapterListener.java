package com.dravano.ui.widget;

/**
 * An adapter whose rows are split into sections under header rows.
 */
public interface SectionedAdapterListener {
    boolean isSectionHeader(int position);
}
