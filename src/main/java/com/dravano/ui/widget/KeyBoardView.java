package com.dravano.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravano.config3.ScreenMetrics;

/**
 * The login screen's number pad. Its keys are child views declared in the layout with
 * android:onClick="keyboardClick"; the screen passes the key's id to pressKey. A key whose text is
 * a digit types it; the other key deletes. It types into the one field it is attached to, in place
 * of the system keyboard, and slides up from below the screen when shown.
 */
public class KeyBoardView extends LinearLayout {

	private static final long SLIDE_MILLIS = 200;

	private EditText target;
	private boolean shown;

	public KeyBoardView(Context context) {
		super(context);
	}

	public KeyBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Keys type into this field from now on; the system keyboard stays away from it. */
	public void attachTo(EditText field) {
		target = field;
		field.setShowSoftInputOnFocus(false);
	}

	public boolean isKeyboardShown() {
		return shown;
	}

	/** Slides up to its place in the layout. */
	public void show() {
		shown = true;
		animate().translationY(0).setDuration(SLIDE_MILLIS);
	}

	/** Slides down below the screen. */
	public void hide() {
		shown = false;
		animate().y(ScreenMetrics.height).setDuration(SLIDE_MILLIS);
	}

	public void pressKey(int keyId) {
		View key = findViewById(keyId);
		if (key == null || target == null) {
			return;
		}
		String value = key instanceof TextView ? ((TextView) key).getText().toString() : "";
		Editable text = target.getText();
		int start = Math.max(0, Math.min(target.getSelectionStart(), target.getSelectionEnd()));
		int end = Math.max(0, Math.max(target.getSelectionStart(), target.getSelectionEnd()));
		if (value.length() == 1 && Character.isDigit(value.charAt(0))) {
			text.replace(start, end, value);
		} else if (start != end) {
			text.delete(start, end);
		} else if (start > 0) {
			text.delete(start - 1, start);
		}
	}
}
