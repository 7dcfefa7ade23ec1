package com.dravano.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * A text field that lets its screen see key presses before the keyboard takes them, such as back
 * while the keyboard is up.
 */
public class EditTextWithKeyListener extends EditText {
    private KeyEvent.Callback keyEventListener;

    public EditTextWithKeyListener(Context context) {
        super(context);
    }

    public EditTextWithKeyListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public final void setKeyEventListener(KeyEvent.Callback listener) {
        keyEventListener = listener;
    }

    /**
     * Key downs go to the listener too; the keyboard still gets them.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyEventListener != null && event.getAction() == KeyEvent.ACTION_DOWN) {
            keyEventListener.onKeyDown(keyCode, event);
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
