/*
 * Tests that a contacts service copies phone-book entries into the contact repository, run under
 * Robolectric with a fake contacts provider on the "com.android.contacts" authority. Each test
 * fills the fake book, builds the service, and calls sync, which schedules a sync and waits for it
 * to end, before reading contacts back by their phone-book id given as a string.
 */
package com.priberio.mirage.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.dravano.application.GlobalContext;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.RepositoryReset;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
public class ContactProviderChangedServiceTest {

    @Before
    public void setUp() throws Exception {
        // Reset before each test, as every test reaches the repository through the shared
        // getInstance().
        RepositoryReset.reset();
    }

    /** Runs the service's sync and waits for it to end. */
    private static void sync(ContactProviderChangedService service) throws InterruptedException {
        // Zeroing t first makes the loop below wait for it to change: it polls every 10 ms for at
        // most 500 rounds, about 5 s, while t is still 0 or trd is set, then fails if trd is still
        // set.
        service.t = 0;
        service.scheduleSync();
        for (int i = 0; i < 500 && (service.t == 0 || service.trd); i++) {
            Thread.sleep(10);
        }
        assertFalse(service.trd);
    }

    @Test
    public void importsMobileContactsAndMarksRemovedOnesDeleted() throws Exception {
        FakeContactsProvider book = Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
        book.addRow(7, StructuredName.CONTENT_ITEM_TYPE, null, "Ann", "Lee", null);
        book.addRow(7, Phone.CONTENT_ITEM_TYPE, "06 1234 5678", null, null, "+31612345678");
        // Only a fixed line: not imported.
        book.addRow(8, StructuredName.CONTENT_ITEM_TYPE, null, "Bob", null, null);
        book.addRow(8, Phone.CONTENT_ITEM_TYPE, "020 123 4567", null, null, "+31201234567");
        ContactProviderChangedService service = Robolectric.buildService(ContactProviderChangedService.class).create().get();

        sync(service);
        // The lookups come after a second reset, so they check what the sync left across a reset
        // of the repository.
        RepositoryReset.reset();
        Contact2 ann = ContactRepository.getInstance().findContactByIdentifier("7");
        assertTrue(ann instanceof PhoneBookContact);
        assertEquals("Ann", ann.getFirstName());
        assertEquals("Lee", ann.getLastName());
        // The contact's phone number is the hash of its mobile number, while getPhoneNumbers keeps
        // the number as given in the row's last column.
        assertEquals(ContactUtils.hashPhoneNumber("+31612345678"), ann.getPhoneNumber());
        assertEquals(Arrays.asList("+31612345678"), ((PhoneBookContact) ann).getPhoneNumbers());
        assertEquals(null, ContactRepository.getInstance().findContactByIdentifier("8"));

        // Removing contact 7 and syncing again keeps it in the repository, marked deleted; a null
        // lookup would throw here instead.
        book.removeContact(7);
        sync(service);
        RepositoryReset.reset();
        assertTrue(ContactRepository.getInstance().findContactByIdentifier("7").isDeleted());
    }

    @Test
    public void keepsEveryMobileNumberOfAContact() throws Exception {
        FakeContactsProvider book = Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
        book.addRow(7, StructuredName.CONTENT_ITEM_TYPE, null, "Ann", "Lee", null);
        book.addRow(7, Phone.CONTENT_ITEM_TYPE, "06 1234 5678", null, null, "+31612345678");
        book.addRow(7, Phone.CONTENT_ITEM_TYPE, "06 8765 4321", null, null, "+31687654321");
        ContactProviderChangedService service = Robolectric.buildService(ContactProviderChangedService.class).create().get();

        sync(service);
        PhoneBookContact ann = (PhoneBookContact) ContactRepository.getInstance().findContactByIdentifier("7");
        // Both mobile numbers are kept, in the order their rows were added.
        assertEquals(Arrays.asList("+31612345678", "+31687654321"), ann.getPhoneNumbers());
    }
}
