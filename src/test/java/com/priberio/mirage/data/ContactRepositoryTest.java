/*
 * Checks ContactRepository against its database. Each test saves contacts, groups, messages or
 * system messages, calls reopen so that everything is read back from the file, and then checks
 * lookups, listing order, flags and deletes. The repository also holds a placeholder contact
 * _teamUser with id 0 and gives the self contact id 1, so counts and orders include them. The
 * contact helper builds unsaved Contact2 objects whose savedAt is chosen by the caller.
 */
package com.priberio.mirage.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dravano.application.GlobalContext;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = GlobalContext.class)
public class ContactRepositoryTest {

    @Before
    public void setUp() throws Exception {
        RepositoryReset.reset();
    }

    private static Contact2 contact(String mirageId, String first, long savedAt) {
        Contact2 contact = new Contact2();
        contact.setMirageId(mirageId);
        contact.setFirstName(first);
        // The number ends in the id's length, so u1 gets +31612345672 and u22 gets +31612345673;
        // ids of equal length share a number.
        contact.setPrimaryNumber("+3161234567" + mirageId.length());
        contact.setSavedAt(savedAt);
        return contact;
    }

    /** Reopens the database file, as a new start of the app would. */
    private static ContactRepository reopen() throws Exception {
        // RepositoryReset closes the singleton and clears it, so getInstance opens the database
        // file again.
        RepositoryReset.reset();
        return ContactRepository.getInstance();
    }

    @Test
    public void savesFindsListsAndDeletesThroughTheDatabase() throws Exception {
        ContactRepository repository = ContactRepository.getInstance();
        Contact2 ann = repository.saveContact(contact("u1", "Ann", 100));
        Contact2 bob = repository.saveContact(contact("u22", "Bob", 200));

        Group group = new Group();
        group.setRemoteId("g1");
        group.setName("Friends");
        group.setOwner(repository.getSelfContact());
        group.setSavedAt(300);
        // The group is saved once without members and again after they are set; after reopen,
        // lookup by g1 still finds a single group carrying the member list.
        repository.saveGroup(group);
        GroupMember member = new GroupMember();
        member.setMessage(bob);
        group.setMembers(Arrays.asList(member));
        repository.saveGroup(group);

        Message2 message = new Message2();
        message.setRemoteId("m1");
        message.setType(MediaType.PHOTO);
        message.setSender(ann);
        repository.saveMessage(message);
        // The third constructor argument is the value that comes back later through getUrl.
        MediaRecord record = new MediaRecord(null, "s1", "GROUP_ADDED", "{}", 5);
        repository.saveSystemMessage(record);

        repository = reopen();
        assertEquals("Ann", repository.findContactByIdentifier("u1").getFirstName());
        Group stored = repository.findGroupByMirageId("g1");
        assertEquals("Friends", stored.getName());
        List<Message3> members = stored.getMessages();
        assertEquals(2, members.size());
        assertEquals("u22", members.get(0).getUserId());
        assertEquals("", members.get(1).getUserId());
        Message2 storedMessage = repository.findMessageByMirageId("m1");
        assertEquals(MediaType.PHOTO, storedMessage.getType());
        // The sender is reloaded as a contact whose path is its mirage id.
        assertEquals("u1", storedMessage.getSender().getPath());
        assertEquals(1, repository.getMessagesForItem(repository.findContactByIdentifier("u1")).size());
        assertEquals("GROUP_ADDED", repository.getSystemMessages().get(0).getUrl());

        // Most recently saved first; the placeholder (row 0) is saved at its creation, so it leads.
        List<Media> recent = repository.getRecentItems();
        // The order follows savedAt: the placeholder's creation time is the largest, then g1 at
        // 300, u22 at 200 and u1 at 100.
        assertEquals(Arrays.asList("_teamUser", "g1", "u22", "u1"),
                Arrays.asList(recent.get(0).getPath(), recent.get(1).getPath(), recent.get(2).getPath(), recent.get(3).getPath()));
        List<Media>[] lists = repository.getSortedLists();
        assertEquals(1, lists[1].size());
        assertTrue(lists[2].contains(repository.findContactByIdentifier("u22")));

        // Each delete returns true for a removed row, and the reopen that follows confirms the
        // removal reached the file.
        assertTrue(repository.deleteMessage(repository.findMessageByMirageId("m1")));
        assertTrue(repository.deleteSystemMessage(repository.getSystemMessages().get(0)));
        repository = reopen();
        assertNull(repository.findMessageByMirageId("m1"));
        assertTrue(repository.getSystemMessages().isEmpty());
    }

    @Test
    public void selfAndPlaceholderRowsKeepTheirIdsAndClasses() throws Exception {
        ContactRepository repository = ContactRepository.getInstance();
        Contact2 self = contact("me", "Me", 0);
        repository.setSelfContact(self);
        repository = reopen();
        // Self comes back as row 1, and the placeholder below as row 0, regardless of what the
        // saved objects carried.
        assertEquals(Long.valueOf(1), repository.getSelfContact().getId());
        assertEquals("Me", repository.getSelfContact().getFirstName());
        // Self is unsaved, so it stays out of the listed contacts.
        assertFalse(repository.getContacts().contains(repository.getSelfContact()));
        Contact2 placeholder = repository.getPlaceholderContact();
        assertEquals(Long.valueOf(0), placeholder.getId());
        assertEquals("_teamUser", placeholder.getPath());
        // The lookup returns the very placeholder object the repository holds, not a copy read
        // from a row.
        assertSame(placeholder, repository.findContactByIdentifier("_teamUser"));
    }

    @Test
    public void blockedAndDeletedFlagsStayInTheirOwnColumns() throws Exception {
        ContactRepository repository = ContactRepository.getInstance();
        Contact2 blocked = contact("b1", "Blocked", 10);
        blocked.setBlocked(true);
        Contact2 deleted = contact("d1", "Deleted", 20);
        deleted.setDeleted(true);
        // Both contacts are saved in one call, each with a different flag set, so a mix-up between
        // the blocked and deleted columns would show after reopen.
        repository.saveContacts(Arrays.asList(blocked, deleted));

        repository = reopen();
        Contact2 storedBlocked = repository.findContactByIdentifier("b1");
        Contact2 storedDeleted = repository.findContactByIdentifier("d1");
        assertTrue(storedBlocked.isBlocked());
        assertFalse(storedBlocked.isDeleted());
        assertTrue(storedDeleted.isDeleted());
        assertFalse(storedDeleted.isBlocked());
        // A deleted contact is hidden from the recent list; a blocked one is not.
        List<Media> recent = repository.getRecentItems();
        assertTrue(recent.contains(storedBlocked));
        assertFalse(recent.contains(storedDeleted));
    }

    @Test
    public void findingAnIdentifierTriesEachFieldOverAllContactsInTurn() throws Exception {
        ContactRepository repository = ContactRepository.getInstance();
        Contact2 byNumber = contact("x1", "Number", 1);
        byNumber.setPrimaryNumber("42");
        // The id-matched contact is saved first and the number-matched one second; both match
        // "42", and the match on the mirage id is the one returned.
        Contact2 byId = repository.saveContact(contact("42", "Id", 2));
        repository.saveContact(byNumber);
        assertSame(byId, repository.findContactByIdentifier("42"));
        // An empty identifier finds nothing, even though some contacts may have empty fields.
        assertNull(repository.findContactByIdentifier(""));
    }
}
