/*
 * Callback that EditTextDialog uses to hand over the non-empty text the user entered.
 */
package com.dravano.ui.dialog;

public abstract interface TextInputListener
{
  public abstract void onTextSubmitted(String text);
}
