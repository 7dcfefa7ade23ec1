package com.dravano.ui.widget;

import com.priberio.mirage.data.MessageThread;

/**
 * The choices of the group options menu.
 */
public interface GroupOptionsListener {
    void onMuteShortPeriod(MessageThread group);

    void onMuteLongPeriod(MessageThread group);
}
