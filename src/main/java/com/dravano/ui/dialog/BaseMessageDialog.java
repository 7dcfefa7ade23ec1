/*
 * Builds the shared message dialog that TwoButtonDialog and TwoImageButtonDialog extend. The
 * constructor runs initDialog, which creates a themed Dialog from the subclass's getLayoutId(),
 * fills the title and content views, and keeps the content view in contentText. Subclasses can
 * look up their own views in this.dialog only after super returns.
 */
package com.dravano.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.priberio.mirage.R;

public abstract class BaseMessageDialog extends MirageDialog
{
  /**
   * The content text view from the layout, or null when the layout has none; UserConfirmDialog
   * hides it once user details replace the message.
   */
  public TextView contentText;

  public BaseMessageDialog(Context context)
  {
    this(context, 0, null);
  }

  public BaseMessageDialog(Context context, int titleResId, CharSequence messageText)
  {
    super(context);
    initDialog(context, titleResId, messageText);
  }

  protected final void initDialog(Context context, int titleResId, CharSequence messageText)
  {
    this.dialog = new Dialog(context, R.style.Theme_Mirage_Dialog);
    this.dialog.requestWindowFeature(1);
    this.dialog.setContentView(getLayoutId());
    this.dialog.setCanceledOnTouchOutside(true);
    TextView titleText = (TextView)this.dialog.findViewById(R.id.dialog_two_btns_title);
    this.contentText = ((TextView)this.dialog.findViewById(R.id.dialog_two_btns_content));
    // A title resource of 0 means no title: the title view is hidden and the content view gets its
    // own top and bottom padding instead. A non-zero title therefore requires the layout to
    // contain the title view, since that branch does no null check.
    if (titleResId != 0)
    {
      titleText.setText(titleResId);
    }
    else
    {
      if (titleText != null)
        titleText.setVisibility(View.GONE);
      if (this.contentText != null)
      {
        int contentPadding = context.getResources().getDimensionPixelSize(R.dimen.dialog_two_btns_content_padding);
        int bottomPadding = context.getResources().getDimensionPixelSize(R.dimen.dialog_two_btns_bottom_padding);
        this.contentText.setPadding(contentPadding, bottomPadding, contentPadding, bottomPadding);
      }
    }
    TextView messageView = (TextView)this.dialog.findViewById(R.id.dialog_two_btns_content);
    if (messageView != null)
    {
      messageView.setText(messageText);
      // A null message hides the content view completely instead of leaving an empty line.
      if (messageText == null)
        messageView.setVisibility(View.GONE);
    }
  }

  public abstract int getLayoutId();
}
