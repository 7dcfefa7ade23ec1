/*
 * Shows a full-screen notice with login-share title and body texts, built on the same split-height
 * layout ids as RateUsDialog. Tapping the lower area dismisses it.
 */
package com.dravano.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravano.config3.ScreenMetrics;
import com.priberio.mirage.R;
import com.priberio.mirage.Refreshable;

public final class LoginShareDialog extends MirageDialog
{
  private Refreshable listener;

  public LoginShareDialog(Context context)
  {
    this(context, (byte)0);
  }

  private LoginShareDialog(Context context, byte b)
  {
    super(context);
    this.dialog = new Dialog(context, R.style.RateUsDialog);
    this.dialog.setContentView(R.layout.full_screen_approval_dialog);
    ((TextView)this.dialog.findViewById(R.id.dialog_title_tv)).setText(R.string.login_screen_wont_share_dialog_title);
    ((TextView)this.dialog.findViewById(R.id.body_tv)).setText(R.string.login_screen_wont_share_dialog_body);
    ((TextView)this.dialog.findViewById(R.id.approval_btn)).setText(R.string.ok);
    this.listener = null;
    View topView = this.dialog.findViewById(R.id.rate_us_dialog_top_view);
    // The top view gets a fixed height and the bottom view gets the rest of the screen. For
    // example, SCREEN_HEIGHT 1920 and TOP_VIEW_HEIGHT 600 give a bottom height of 1320, so the two
    // views together fill the height.
    ViewGroup.LayoutParams params = topView.getLayoutParams();
    params.height = ScreenMetrics.TOP_VIEW_HEIGHT;
    topView.setLayoutParams(params);
    View bottomView = this.dialog.findViewById(R.id.rate_dialog_bottom_view);
    params = bottomView.getLayoutParams();
    params.height = (ScreenMetrics.SCREEN_HEIGHT - ScreenMetrics.TOP_VIEW_HEIGHT);
    bottomView.setLayoutParams(params);
    // Only the bottom view is wired to onClick. This class's onClick overrides MirageDialog's, so
    // the cancel flags are never consulted here.
    bottomView.setOnClickListener(this);
  }

  @Override
  public final void onClick(View view)
  {
    if (view.getId() == R.id.rate_dialog_bottom_view)
    {
      // refresh is called only when a listener is set, while the dialog is dismissed either way.
      if (this.listener != null)
        this.listener.refresh();
       this.dialog.dismiss();
    }
  }
}
