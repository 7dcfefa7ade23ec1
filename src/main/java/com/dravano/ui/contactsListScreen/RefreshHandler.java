package com.dravano.ui.contactsListScreen;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

/**
 * Message 1 debounces filtering, 2 polls for contacts, and 3 applies the filter.
 */
@SuppressLint("HandlerLeak")
final class RefreshHandler extends Handler {
  private static final int MSG_CONTACTS_RELOAD = 2;
  private static final int MSG_FILTER = 3;

  final ContactsListFragment owner;

  RefreshHandler(ContactsListFragment owner) {
    this.owner = owner;
  }

  @Override
  public void handleMessage(Message msg) {
    super.handleMessage(msg);
    switch (msg.what) {
      case 1:
        //  Cancel any pending filter and schedule a new one
        this.removeMessages(MSG_FILTER);
        // Filtering runs 50 ms after the most recent message 1.
        this.sendEmptyMessageDelayed(MSG_FILTER, 50);
        break;
        
      case 2:
        handleMessage_MSG_CONTACTS_RELOAD();
        break;
        
      case MSG_FILTER:
        owner.applyFilter();
        break;
          
      default:
        break;
    }
  }

  /**
   * Polls every 100 ms until contacts load. Removing pending reloads first keeps a single poll
   * queued. On success, a progress dialog that is showing becomes cancellable again and is closed.
   */
  private void handleMessage_MSG_CONTACTS_RELOAD() {
    removeMessages(MSG_CONTACTS_RELOAD);
    
    boolean reloaded = owner.loadContactsIfPresent();
    if (reloaded) {
      if (owner.progressDialog != null) {
        if (owner.progressDialog.isShowing()) {
          owner.progressDialog.setCancelBehavior(true, true);
          owner.progressDialog.cancel();
        }
      }
    } else {
      owner.handler.sendEmptyMessageDelayed(MSG_CONTACTS_RELOAD, 100);
    }
  }
  
}
