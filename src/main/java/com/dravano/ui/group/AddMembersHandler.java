/*
 * Runs AddMembersFragment's delayed work on the thread the handler was created on. Message 2
 * retries loadContacts every 100 ms until it succeeds, then closes the loading overlay and
 * re-highlights the selection. Message 3 asks the input method manager to show the keyboard for
 * the search field.
 */
package com.dravano.ui.group;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;

@SuppressLint("HandlerLeak")
final class AddMembersHandler extends Handler {
   final AddMembersFragment owner;

   private AddMembersHandler(AddMembersFragment owner) {
      this.owner = owner;
   }

   @Override
   public final void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch(msg.what) {
      case 2:
         // retry until the contacts are available
         this.removeMessages(2);
         if(this.owner.loadContacts()) {
            if(this.owner.progressOverlay != null && this.owner.progressOverlay.isShowing()) {
               this.owner.progressOverlay.setCancelBehavior(true, true);
               this.owner.progressOverlay.cancel();
            }

            // Runs after loadContacts has set the adapter, so it is not null here.
            this.owner.contactsAdapter.setHighlighted(this.owner.selectedContacts);
         } else {
            this.owner.handler.sendEmptyMessageDelayed(2, 100L);
         }
         break;
      case 3:
         InputMethodManager mgr = (InputMethodManager)this.owner.getActivity().getSystemService("input_method");
         mgr.showSoftInput(this.owner.searchField, 0);
         break;
      default:
         break;
      }

   }

   /**
    * Package-visible route to the private constructor; the byte is ignored.
    */
   AddMembersHandler(AddMembersFragment addMembersFragment, byte b) {
      this(addMembersFragment);
   }
}
