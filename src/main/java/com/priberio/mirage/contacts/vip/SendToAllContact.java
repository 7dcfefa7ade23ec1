/*
 * Builds a contact whose text fields come from string resources and whose mirage id is "all", the
 * value isSendToAll recognises. ContactDao.readEntity uses that check to recreate this type for
 * stored rows.
 */
package com.priberio.mirage.contacts.vip;

import android.content.Context;
import android.content.res.Resources;

import com.dravano.application.GlobalContext;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Contact2;

/**
 * Placeholder contact that stands for sending to all contacts.
 */
public final class SendToAllContact extends Contact2 {
    public SendToAllContact() {
        Context context = GlobalContext.getInstance();
        Resources resources = context.getResources();
        
        setThumbnailPath(resources.getString(R.string.vip_send_to_all_first_name));
        setPath(resources.getString(R.string.vip_send_to_all_last_name));
        setNickname(resources.getString(R.string.vip_send_to_all_username));
        setMirageId("all");
        setPrimaryNumber("00");
        setPhotoUrl("android.resource://" + context.getPackageName() + "/2130837654");
    }
    
    public static boolean isSendToAll(String mirageId) {
        // The constant is on the left, so a null id returns false.
        return "all".equals(mirageId);
    }
}
