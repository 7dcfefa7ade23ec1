/*
 * Checks the one-way move from legacy storage into ContactRepository. LegacyData.write stores a
 * self contact, two contacts and one message, and ContactMigrator then moves them. After a fresh
 * open of the repository, the self contact, the contact that has a mirage id and that contact's
 * message must all be readable. The migrator finishes in the background, so the test polls its
 * state until it reaches 2, waiting at most about five seconds (500 × 10 ms).
 */
package com.priberio.mirage.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dravano.application.GlobalContext;
import com.dravano.datamanager.LegacyData;
import com.dravano.entities.AddressBookContact;
import com.dravano.entities.Contact;
import com.dravano.entities.MeContact;
import com.dravano.entities.Message;
import com.priberio.mirage.contacts.ContactUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
public class ContactMigratorTest {

    @Before
    public void setUp() throws Exception {
        RepositoryReset.reset();
    }

    @Test
    public void movesLegacyContactsAndMessagesIntoTheRepository() throws Exception {
        // The final true argument is the flag that isVerified must still report after the move.
        MeContact me = new MeContact("Me", "Self", null, "me", null, false, false, "me@h", true);
        me.setMirageId("me1");
        AddressBookContact cara = new AddressBookContact("Cara", "Diaz", "http://h/c.jpg", "cara",
                Arrays.asList("+31612345679"), null, false, false, 3, false);
        cara.setMirageId("u5");
        cara.setBlocked(true);
        // No mirage id is ever set on this contact, which is what keeps it out of the repository.
        Contact noId = new Contact("No", "Id", null, "noid", null, null, false, false, false);
        List<Contact> contacts = new ArrayList<Contact>(Arrays.asList(cara, noId));
        List<Message> messages = new ArrayList<Message>(Arrays.asList(
                new Message(cara, "m9", MediaType.PHOTO, "http://h/m9.jpg", null, "hello", 1000L)));
        LegacyData.write(RuntimeEnvironment.getApplication(), me, messages, contacts);

        ContactMigrator migrator = new ContactMigrator(RuntimeEnvironment.getApplication());
        migrator.run();
        for (int i = 0; i < 500 && migrator.getMigrationState() != 2; i++) {
            Thread.sleep(10);
        }
        assertEquals(2, migrator.getMigrationState());

        // Closing and dropping the singleton makes the reads below come from the database file
        // rather than from objects the migrator still holds.
        RepositoryReset.reset();
        ContactRepository repository = ContactRepository.getInstance();
        assertEquals("Me", repository.getSelfContact().getFirstName());
        assertTrue(repository.getSelfContact().isVerified());
        Contact2 stored = repository.findContactByIdentifier("u5");
        assertEquals("Cara", stored.getFirstName());
        assertEquals("http://h/c.jpg", stored.getPhotoUri());
        assertEquals(ContactUtils.hashPhoneNumber("+31612345679"), stored.getPhoneNumber());
        assertTrue(stored.isBlocked());
        // The contact without a mirage id is left behind; the placeholder and Cara are listed.
        assertEquals(2, repository.getContacts().size());
        Message2 message = repository.findMessageByMirageId("m9");
        assertEquals("hello", message.getText());
        // MediaType.PHOTO comes back as the type name "photo".
        assertEquals("photo", message.getTypeName());
        // The message's sender must resolve to the same stored contact that is found by the id u5.
        assertEquals(stored, message.getSender());
    }
}
