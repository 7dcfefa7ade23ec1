/*
 * Wraps a ProgressDialog whose content is replaced by a custom layout with an animated background
 * each time it is shown.
 */
package com.dravano.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;

import com.priberio.mirage.R;

public final class LoadingDialog extends MirageDialog
{
  public LoadingDialog(Context context)
  {
    super(context);
    this.dialog = new ProgressDialog(context);
  }

  @Override
  public final void show()
  {
    if ((this.dialog != null) && (!this.dialog.isShowing()))
    {
      try
      {
        this.dialog.show();
        // The content view is set only after show(). The view's background must be an
        // AnimationDrawable or the cast throws, and the catch just prints the trace.
        this.dialog.setContentView(R.layout.loading_dialog);
        ((AnimationDrawable)this.dialog.findViewById(R.id.changing_color_view).getBackground()).start();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  @Override
  public final void cancel()
  {
    super.cancel();
    this.context.getText(R.string.loading_dialog_title);
  }
}
