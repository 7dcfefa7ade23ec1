/*
 * Callback that MirageDialog.onDismiss invokes with the dialog that was dismissed.
 */
package com.dravano.ui.dialog;

public abstract interface DialogDismissListener
{
  public abstract void onDismissed(MirageDialog dialog);
}
