/*
 * A single Robolectric test that builds a TwoImageButtonDialog on a plain activity with a title
 * resource, a content string, two drawables, no listener on the first button and a listener on the
 * second. It checks the inflated title and content, the first button's image, the visible
 * separator and the container width taken from the dialog_width dimension. It then checks that
 * clicking the second button runs its listener and closes the dialog.
 */
package com.dravano.ui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.priberio.mirage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TwoImageButtonDialogTest {

    /**
     * Set by the second button's listener, so the test can see that the listener ran.
     */
    private boolean kept;

    @Test
    public void inflatesItsLayoutAndRunsTheChosenButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TwoImageButtonDialog confirm = new TwoImageButtonDialog(activity, R.string.cancel_message_dialog_title,
                "Cancel it?", R.drawable.popup_done, R.drawable.popup_cancel, null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        kept = true;
                    }
                });
        confirm.show();
        Dialog dialog = confirm.dialog;

        assertEquals(activity.getString(R.string.cancel_message_dialog_title),
                ((TextView) dialog.findViewById(R.id.dialog_two_btns_title)).getText().toString());
        assertEquals("Cancel it?", ((TextView) dialog.findViewById(R.id.dialog_two_btns_content)).getText().toString());
        assertNotNull(((ImageButton) dialog.findViewById(R.id.btn_one)).getDrawable());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.separator).getVisibility());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.dialog_width),
                dialog.findViewById(R.id.container).getLayoutParams().width);

        ((ImageButton) dialog.findViewById(R.id.btn_two)).performClick();
        assertTrue(kept);
        assertFalse(confirm.isShowing());
    }
}
