/*
 * Message dialog with no title and two text buttons; each button calls its optional listener and
 * then dismisses. A text resource of 0 only blanks the first button's label. For the second
 * button, a text resource of 0 hides the button together with its separator, which leaves a
 * one-button dialog.
 */
package com.dravano.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.priberio.mirage.R;

public final class TwoButtonDialog extends BaseMessageDialog
{
  public TwoButtonDialog(Context context, int messageResId, int buttonOneTextRes, int buttonTwoTextRes, android.view.View.OnClickListener buttonOneListener, android.view.View.OnClickListener buttonTwoListener)
  {
      // A message resource of 0 becomes a null message, which BaseMessageDialog hides.
      this(context, messageResId == 0 ? null : context.getText(messageResId), buttonOneTextRes, buttonTwoTextRes, buttonOneListener, buttonTwoListener);
      return;
  }
  public TwoButtonDialog(Context context, CharSequence messageText, int buttonOneTextRes, int buttonTwoTextRes, final android.view.View.OnClickListener buttonOneListener, final android.view.View.OnClickListener buttonTwoListener)
  {
      super(context, 0, messageText);
      initDialog(context, 0, messageText);
      final Button button1 = (Button)this.dialog.findViewById(R.id.btn_one);
      if (buttonOneTextRes == 0)
          button1.setText("");
      else
          button1.setText(buttonOneTextRes);
      final Button button2 = (Button)this.dialog.findViewById(R.id.btn_two);
      if (buttonTwoTextRes == 0)
          button2.setText("");
      else
          button2.setText(buttonTwoTextRes);
      button1.setOnClickListener(new View.OnClickListener()
      {
          @Override
          public final void onClick(View view)
          {
              // The listener runs before dismissal, so it sees the dialog still showing. A null
              // listener just closes the dialog.
              if (buttonOneListener != null)
                  buttonOneListener.onClick(view);
              dialog.dismiss();
          }
      });
      // The second button's visibility depends on its text resource, not on whether a listener was
      // passed. With text 0, buttonTwoListener is never attached.
      if (buttonTwoTextRes == 0)
      {
          button2.setVisibility(View.GONE);
          this.dialog.findViewById(R.id.separator).setVisibility(View.GONE);
      }
      else
          button2.setOnClickListener(new View.OnClickListener()
          {
              @Override
              public final void onClick(View view)
              {
                  if (buttonTwoListener != null)
                      buttonTwoListener.onClick(view);
                  dialog.dismiss();
              }
          });
  }

  @Override
  public final int getLayoutId()
  {
    return R.layout.dialog_two_btns;
  }
}
