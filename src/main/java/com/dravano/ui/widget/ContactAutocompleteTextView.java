package com.dravano.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.priberio.mirage.data.Media;

import java.util.ArrayList;
import java.util.List;

/**
 * A search field that holds the chosen contacts as comma-separated tokens after a fixed initial
 * text. Picking a suggestion adds a token if the listener allows it; deleting a token's text, or
 * removeToken, drops the contact and tells the listener.
 */
public class ContactAutocompleteTextView extends MultiAutoCompleteTextView {
    private static final String SEPARATOR = ", ";

    private final List<Object> tokens = new ArrayList<>();
    private final List<String> tokenTexts = new ArrayList<>();
    private ContactTokenListener tokenListener;
    private String initialText = "";
    private Object pendingItem;
    private boolean updating;

    public ContactAutocompleteTextView(Context context) {
        this(context, null);
    }

    public ContactAutocompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!updating) {
                    dropEditedTokens(s.toString());
                }
            }
        });
    }

    public final void setTokenListener(ContactTokenListener listener) {
        tokenListener = listener;
    }

    /**
     * Text that always leads the field, before the tokens.
     */
    public final void setInitialText(String text) {
        initialText = text == null ? "" : text;
        rewrite();
    }

    /**
     * A contact the listener has already taken.
     */
    public final void addToken(Object contact) {
        restoreToken(contact);
        if (tokenListener != null) {
            tokenListener.onSelectionChanged();
        }
    }

    /**
     * Shows a contact that was chosen before, telling no one.
     */
    public final void restoreToken(Object contact) {
        if (contact != null && !tokens.contains(contact)) {
            tokens.add(contact);
            tokenTexts.add(nameOf(contact));
            rewrite();
        }
    }

    public final void removeToken(Object contact) {
        int index = tokens.indexOf(contact);
        if (index >= 0) {
            tokens.remove(index);
            tokenTexts.remove(index);
            rewrite();
            if (tokenListener != null) {
                tokenListener.onItemRemoved(contact);
            }
        }
    }

    /**
     * A picked suggestion becomes a token only when the listener accepts it.
     */
    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        pendingItem = null;
        if (selectedItem != null && !tokens.contains(selectedItem) && tokenListener != null
                && tokenListener.tryAddItem(selectedItem)) {
            pendingItem = selectedItem;
            return nameOf(selectedItem);
        }
        return "";
    }

    @Override
    protected void replaceText(CharSequence text) {
        Object item = pendingItem;
        pendingItem = null;
        if (item == null) {
            rewrite();
            return;
        }
        tokens.add(item);
        tokenTexts.add(nameOf(item));
        rewrite();
        if (tokenListener != null) {
            tokenListener.onSelectionChanged();
        }
    }

    private static String nameOf(Object contact) {
        return contact instanceof Media ? ((Media) contact).getTitle() : String.valueOf(contact);
    }

    // The initial text and the tokens, with the typed rest after them.
    private void rewrite() {
        StringBuilder text = new StringBuilder(initialText);
        for (String token : tokenTexts) {
            text.append(token).append(SEPARATOR);
        }
        updating = true;
        setText(text);
        setSelection(length());
        updating = false;
    }

    // A token whose text the user has cut into is dropped; a cut into the initial text is undone.
    private void dropEditedTokens(String text) {
        if (!text.startsWith(initialText)) {
            rewrite();
            return;
        }
        int position = initialText.length();
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokenTexts.get(i) + SEPARATOR;
            if (text.startsWith(token, position)) {
                position += token.length();
            } else {
                Object removed = tokens.get(i);
                removeToken(removed);
                return;
            }
        }
    }
}
