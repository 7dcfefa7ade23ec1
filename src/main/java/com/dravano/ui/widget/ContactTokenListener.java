package com.dravano.ui.widget;

/**
 * Told about the contact tokens of a ContactAutocompleteTextView.
 */
public interface ContactTokenListener {
    /**
     * Asked before a picked contact becomes a token; false keeps it out.
     */
    boolean tryAddItem(Object item);

    void onItemRemoved(Object item);

    void onSelectionChanged();
}
