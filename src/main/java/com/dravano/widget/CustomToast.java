package com.dravano.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * A Toast whose view gets the app's fonts applied.
 */
public final class CustomToast extends Toast {
    
    private CustomToast(Context context) {
        super(context);
    }
    
    /**
     * Make a custom Toast that displays the text of a string resource.
     *
     * @param context  The context to use.
     */
    public static CustomToast create(Context context, int resId, int duration) {
        return create(context, context.getResources().getText(resId), duration);
    }

    /**
     * Make a custom Toast that displays a given CharSequence for a given period of time.
     *
     * @param context  The context to use.
     * @param text    The text to show.
     * @param duration How long to display the message.  Either {@link #LENGTH_SHORT} or
     * {@link #LENGTH_LONG}
     */
    @SuppressLint("ShowToast")
    public static CustomToast create(Context context, final CharSequence text, final int duration) {
        // The platform toast is built only to borrow its laid-out view and is never shown itself,
        // hence the ShowToast suppression.
        CustomToast customToast = new CustomToast(context);
        Toast toast = Toast.makeText(context, text, duration);
        // Goes through the override below, so the fonts are applied before the toast holds the
        // view.
        customToast.setView(toast.getView());
        // Apps targeting Android 11+ get text toasts without a view: the text is then shown as is.
        if (toast.getView() == null) {
            customToast.setText(text);
        }
        customToast.setDuration(duration);
        return customToast;
    }
    
    /**
     * Final so that every view given to the toast gets FontHelper's fonts, at style 0.
     */
    @Override
    public final void setView(View view) {
        FontHelper.applyFontToView(view);
        super.setView(view);
    }
}
