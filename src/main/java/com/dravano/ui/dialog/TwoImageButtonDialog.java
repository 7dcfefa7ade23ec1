/*
 * Message dialog with an optional title and two image buttons; each button runs its optional
 * listener and then dismisses. The second button and its separator are hidden when its listener is
 * null. The container gets a fixed width from resources. UserConfirmDialog extends this class and
 * swaps in its own layout through getLayoutId.
 */
package com.dravano.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.priberio.mirage.R;

public class TwoImageButtonDialog extends BaseMessageDialog
{
  public TwoImageButtonDialog(Context context, int titleResId, int messageResId, int buttonOneRes, int buttonTwoRes, android.view.View.OnClickListener buttonOneListener, android.view.View.OnClickListener buttonTwoListener)
  {
      this(context, titleResId, messageResId == 0 ? null : context.getText(messageResId), buttonOneRes, buttonTwoRes, buttonOneListener, buttonTwoListener);
      return;
  }
  public TwoImageButtonDialog(Context context, int titleResId, CharSequence messageText, int buttonOneRes, int buttonTwoRes, final android.view.View.OnClickListener buttonOneListener, final android.view.View.OnClickListener buttonTwoListener)
  {
      super(context, titleResId, messageText);
      // An image resource of 0 clears any drawable the layout put on the button.
      final ImageButton button1 = (ImageButton)this.dialog.findViewById(R.id.btn_one);
      if (buttonOneRes == 0)
          button1.setImageResource(0);
      else
          button1.setImageResource(buttonOneRes);
      final ImageButton button2 = (ImageButton)this.dialog.findViewById(R.id.btn_two);
      if (buttonTwoRes == 0)
          button2.setImageResource(0);
      else
          button2.setImageResource(buttonTwoRes);
      button1.setOnClickListener(new View.OnClickListener()
      {
          @Override
          public final void onClick(View view)
          {
              if (buttonOneListener != null)
                  buttonOneListener.onClick(view);
              dialog.dismiss();
          }
      });
      // Here the listener, not the image resource, decides whether the second button appears. An
      // image resource of 0 with a listener leaves a clickable button with no image.
      if (buttonTwoListener == null)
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
      // The width is dialog_width truncated to an int, and a height of -2 means wrap content.
      // Layouts without a container view keep their own size.
      android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams((int)context.getResources().getDimension(R.dimen.dialog_width), -2);
      FrameLayout layout = (FrameLayout)this.dialog.findViewById(R.id.container);
      if (layout != null)
          layout.setLayoutParams(params);
  }

  @Override
  public int getLayoutId()
  {
      return R.layout.dialog_two_image_btns;
  }
}
