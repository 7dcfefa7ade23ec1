/*
 * Serializes a DataPersistenceContainer, built from the given me, messages and contacts plus an
 * empty BasicContact list, into the app-private file named by
 * DataPersistenceContainer.PERSISTENCE_FILE_NAME, using Java object serialization.
 */
package com.dravano.datamanager;

import android.content.Context;

import com.dravano.entities.Contact;
import com.dravano.entities.MeContact;
import com.dravano.entities.Message;
import com.dravano.ui.contactsListScreen.BasicContact;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Writes the legacy persistence file as the old data manager kept it. */
public final class LegacyData {
    /**
     * Static helpers only; no instances.
     */
    private LegacyData() {
    }

    public static void write(Context context, MeContact me, List<Message> messages, List<Contact> contacts)
            throws Exception {
        // MODE_PRIVATE replaces any file already at that name.
        ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(DataPersistenceContainer.PERSISTENCE_FILE_NAME, Context.MODE_PRIVATE));
        out.writeObject(new DataPersistenceContainer(me, messages, contacts, new ArrayList<BasicContact>()));
        // Closing flushes the object stream; until then part of the serialized data may not be
        // written to the file.
        out.close();
    }
}
