package com.dravano.ui;

import android.view.View;

import com.dravano.ui.dialog.UserConfirmDialog;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.Media;
import com.priberio.mirage.data.Message3;

/**
 * Answers a message from someone who is not among the contacts yet: the confirm dialog shows the
 * sender, and confirming takes them into the contacts widget, ready for a reply.
 */
final class ReplyController {
    private final HomeScreen screen;

    ReplyController(HomeScreen screen) {
        this.screen = screen;
    }

    final void openReply(final Media sender, final Message3 currentUser) {
        // no prompt for someone already in the contacts widget
        if (!(sender instanceof Contact2) || ((Contact2) sender).isSaved() || screen.isFinishing()) {
            return;
        }
        // no prompt for one's own messages
        if (currentUser != null && sender.getPath() != null && sender.getPath().equals(currentUser.getPath())) {
            return;
        }
        final Contact2 contact = (Contact2) sender;
        new UserConfirmDialog(screen, contact, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                contact.setSavedWithRefresh(true);
                ContactRepository.getInstance().saveContact(contact);
                screen.postRefresh();
            }
        }).show();
    }
}
