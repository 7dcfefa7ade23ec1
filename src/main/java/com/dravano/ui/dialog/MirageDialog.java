/*
 * Base wrapper around an Android Dialog, which subclasses create and assign to dialog in their
 * constructors. show registers this object as the dismiss listener, so onDismiss can forward to a
 * DialogDismissListener. show, cancel and isShowing all tolerate a null dialog. display and close
 * are final aliases for show and cancel.
 */
package com.dravano.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

public abstract class MirageDialog
  implements DialogInterface.OnDismissListener, View.OnClickListener
{
  protected final Context context;
  protected Dialog dialog;
  /**
   * Both flags start true, and onClick cancels only while both hold.
   */
  private boolean canceledOnTouchOutside = true;
  private boolean cancelable = true;
  private DialogDismissListener dismissListener;

  public MirageDialog(Context context)
  {
    this.context = context;
  }

  public void show()
  {
      try
      {
          // Showing a dialog that is already visible does nothing, and any exception from show is
          // logged rather than rethrown.
          if (dialog != null && !dialog.isShowing())
          {
              dialog.setOnDismissListener(this);
              dialog.show();
          }
      }
      catch (Exception exception)
      {
          Log.e("MirageDialog", (new StringBuilder()).append("Unable to show dialog: ").append(exception.getMessage()).toString(), exception);
      }
  }

  public void cancel()
  {
      if (dialog != null && dialog.isShowing())
      {
          dialog.cancel();
          return;
      }
  }

  public final void display()
  {
      show();
  }

  public final void close()
  {
      cancel();
  }

  /**
   * Unlike show, cancel and isShowing, this dereferences dialog directly, so it must run after the
   * subclass has created it. It returns this so calls can be chained.
   */
  public final MirageDialog setCancelBehavior(boolean newCancelable, boolean newCanceledOnTouchOutside)
  {
      cancelable = newCancelable;
      canceledOnTouchOutside = newCanceledOnTouchOutside;
      dialog.setCancelable(newCancelable);
      dialog.setCanceledOnTouchOutside(newCanceledOnTouchOutside);
      return this;
  }

  public final boolean isShowing()
  {
      return dialog != null && dialog.isShowing();
  }

  @Override
  public void onClick(View view)
  {
      if (cancelable && canceledOnTouchOutside)
      {
          cancel();
          return;
      }
  }

  public final void setDismissListener(DialogDismissListener listener)
  {
      dismissListener = listener;
  }

  /**
   * Fires only for dialogs shown through this class's show(), because that is where this listener
   * is attached.
   */
  @Override
  public void onDismiss(DialogInterface dialogInterface)
  {
      if (dismissListener != null)
      {
          dismissListener.onDismissed(this);
          return;
      }
  }
}
