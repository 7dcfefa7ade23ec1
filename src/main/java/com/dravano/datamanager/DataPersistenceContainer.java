/*
 * Holds the snapshot of the data model that PersistenceHandler reads back with Java serialization
 * from the private file named by PERSISTENCE_FILE_NAME. It carries the user's own contact, the
 * messages, the contacts and the removed contacts, each set only by the constructor.
 */
package com.dravano.datamanager;

import com.dravano.entities.Contact;
import com.dravano.entities.MeContact;
import com.dravano.entities.Message;
import com.dravano.ui.contactsListScreen.BasicContact;

import java.io.Serializable;
import java.util.List;

class DataPersistenceContainer implements Serializable {
    static final String PERSISTENCE_FILE_NAME = "mirage_persistent";

    /**
     * Must match the value in the stream being read, or readObject in PersistenceHandler throws
     * and the restore is abandoned.
     */
    private static final long serialVersionUID = -195361666576543179L;
    public final MeContact meContact;
    public final List<Message> messages;
    public final List<Contact> contacts;
    public final List<BasicContact> removedContacts;
    
    DataPersistenceContainer(final MeContact meContact, final List<Message> messages,
            final List<Contact> contacts, final List<BasicContact> removedContacts) {
        this.meContact = meContact;
        this.messages = messages;
        this.contacts = contacts;
        this.removedContacts = removedContacts;
    }
}
