/*
 * Prompts for a single line of text. The OK image button hands non-empty input to the
 * TextInputListener, clears the field and always dismisses. The soft keyboard is requested once
 * the dialog is on screen.
 */
package com.dravano.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.method.TextKeyListener;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.dravano.config3.TextViewUtils;
import com.priberio.mirage.R;

public final class EditTextDialog extends BaseMessageDialog
{
    /**
     * Field initializers run after the BaseMessageDialog constructor returns, so dialog already
     * exists when this lookup happens.
     */
    EditText input = (EditText)dialog.findViewById(R.id.edittext);

    public EditTextDialog(Context context, final TextInputListener listener)
    {
        super(context);
        TextViewUtils.addAllCapsFilter(input);

        ImageButton btnOk = (ImageButton)dialog.findViewById(R.id.btn);
        btnOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View view)
            {
                // Empty input skips the listener but still dismisses. Clearing after a submit
                // means a dialog shown again starts blank.
                if (input.length() > 0)
                {
                    if (listener != null)
                        listener.onTextSubmitted(input.getText().toString());
                    TextKeyListener.clear(input.getText());
                }
                EditTextDialog.this.dialog.dismiss();
            }
        });
        final InputMethodManager imm = (InputMethodManager)context.getSystemService("input_method");
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public final void onShow(DialogInterface dialogInterface)
            {
                // The keyboard request waits for onShow so that the input view is already on
                // screen.
                imm.showSoftInput(input, 1);
            }
        });
    }

    @Override
    public final int getLayoutId()
    {
        return R.layout.dialog_edittext;
    }
}
