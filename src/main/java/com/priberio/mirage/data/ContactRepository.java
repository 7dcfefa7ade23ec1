/*
 * Keeps one process-wide cache of contacts, groups, messages and system messages, backed by a
 * greenDAO session on the mirage_db database. getInstance builds the singleton and fills every
 * list from its DAO. The self contact (id 1) and the placeholder contact (id 0) are held in their
 * own fields, and the self contact is taken out of the contacts list when it is loaded unsaved or
 * hidden, or when it is set through setSelfContact. Save methods fill required fields, write
 * through the DAO and add new entities to the cache. Find methods scan the cached lists rather
 * than the database, and the list builders filter and sort copies for display. close sets the
 * session to null, so no DAO-backed call may follow it.
 */
package com.priberio.mirage.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dravano.application.GlobalContext;
import com.dravano.ui.HomeScreen;
import com.priberio.mirage.Refreshable;
import com.priberio.mirage.contacts.ContactComparator;
import com.priberio.mirage.contacts.ContactKeyComparator;
import com.priberio.mirage.contacts.ContactNameComparator;
import com.priberio.mirage.contacts.ContactUtils;
import com.priberio.mirage.contacts.MutableContact;
import com.priberio.mirage.contacts.TeamMirageContact;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Singleton manager for all contacts related application data.
 * <br/>Keeps a cache of all persisted entities: contacts, groups, messages, and system messages.
 */
public class ContactRepository {
    /**
     * Created once by getInstance and never reset, including by close.
     */
    private static ContactRepository instance;

    /**
     * Set to null by close.
     */
    private DaoSession daoSession;

    /**
     * Lists keep load and insertion order. In messages, index 0 counts as the oldest and the last
     * entry as the latest.
     */
    private final List<Message2> messages = new ArrayList<Message2>();
    private final List<MediaRecord> systemMessages = new ArrayList<MediaRecord>();
    /**
     * New contacts usually go to index 0, so the front holds the most recently added ones.
     * persistContact with beforePendingContacts true appends instead.
     */
    private final List<Contact2> contacts = new ArrayList<Contact2>();
    private final List<Group> groups = new ArrayList<Group>();
    private Contact2 selfContact;
    /**
     * Row with id 0, refilled from a TeamMirageContact on every start.
     */
    private Contact2 placeholderContact;
    /**
     * The three comparators are created on first use and then reused.
     */
    private ContactComparator itemComparator;
    private ContactNameComparator contactComparator;
    private ContactKeyComparator groupComparator;

    /**
     * Opens the database for writing at construction time; only getInstance calls this
     * constructor.
     */
    private ContactRepository() {
        Context context = GlobalContext.getInstance();

        DevOpenHelper helper = new DevOpenHelper(context, "mirage_db");
        SQLiteDatabase db = helper.getWritableDatabase();
        daoSession = new DaoMaster(db).newSession();
    }

    // Access

    public static synchronized ContactRepository getInstance() {
        // The whole build runs while holding the class lock, so other callers wait until every
        // list is loaded before they get the instance.
        if (instance == null) {
            synchronized (ContactRepository.class) {
                if (instance == null) {
                    instance = new ContactRepository();
                    ContactDao dao = instance.daoSession.getContactDao();
                    List<Contact2> instanceContacts = instance.contacts;
                    instanceContacts.clear();
                    instanceContacts.addAll(dao.loadAll());
                    // After a removal, both i and count step back so the element that slides into
                    // slot i is still visited. With 5 contacts and the self contact at index 1,
                    // count becomes 4 and the loop looks at index 1 again.
                    for (int i = 0, count = instanceContacts.size(); i < count; i++) {
                        Contact2 contact = instanceContacts.get(i);
                        long id = contact.getId();
                        if (id == 1) {
                            instance.selfContact = contact;
                            if (!contact.isSaved() || contact.isHidden()) {
                                instanceContacts.remove(i--);
                                count--;
                            }
                        } else if (id == 0) {
                            // Only the stored id and savedAt survive: they are read before the
                            // fields are copied from a fresh TeamMirageContact and set back
                            // afterwards. The placeholder stays in the contacts list.
                            instance.placeholderContact = contact;
                            long savedAt = contact.getSavedAt();
                            ContactUtils.copyContactFields(contact, new TeamMirageContact());
                            contact.setId(id);
                            contact.setSavedAt(savedAt);
                        }
                    }
                    // These calls create and store the id 1 and id 0 rows when the load did not
                    // find them.
                    instance.getSelfContact();
                    instance.getPlaceholderContact();

                    // Groups, messages and system messages are loaded whole, in DAO order.
                    instance.groups.clear();
                    instance.groups.addAll(instance.daoSession.getGroupDao().loadAll());
                    instance.messages.clear();
                    instance.messages.addAll(instance.daoSession.getMessageDao().loadAll());
                    instance.systemMessages.clear();
                    instance.systemMessages.addAll(instance.daoSession.getSystemMessageDao().loadAll());
                }
            }
        }
        return instance;
    }

    /**
     * Clears the session's entity cache and closes the database. A second call does nothing
     * because the session is already null.
     */
    public final void close() {
        if (daoSession != null) {
            daoSession.clear();
            daoSession.getDatabase().close();
            daoSession = null;
        }
    }

    /**
     * Forcing id 1 makes this contact take the self row. It leaves the contacts list, where
     * EntityFactory.createUser put it, and is not added again, because it is now selfContact and
     * its id is not null.
     */
    public final void setSelfContact(Contact2 contact) {
        contact.setId(1L);
        selfContact = contact;
        contacts.remove(contact);
        persistContact(contact, false);
    }

    public final Contact2 getSelfContact() {
        // Loads row 1 on first use. If that row is missing, it inserts one with empty mirage id,
        // number and nickname, so callers always get a non-null self contact.
        if (selfContact == null) {
            ContactDao dao = daoSession.getContactDao();
            selfContact = (Contact2) dao.load(1L);
            if (selfContact == null) {
                selfContact = new Contact2(1L);
                selfContact.setMirageId("");
                selfContact.setPrimaryNumber("");
                selfContact.setNickname("");
                dao.insert(selfContact);
            }
        }
        return selfContact;
    }

    public final Contact2 getPlaceholderContact() {
        // Because the id is set to 0 first, persistContact does not treat the placeholder as new
        // and does not list it. removeContact then unpins it, marks it dirty and puts it, or a
        // cached match found by findExistingContact, at the front of the list.
        if (placeholderContact == null) {
            placeholderContact = new TeamMirageContact();
            placeholderContact.setId(0L);
            placeholderContact.setSaved(true);

            persistContact(placeholderContact, false);
            removeContact(placeholderContact, false);
        }
        return placeholderContact;
    }

    // Message

    public final List<Message2> getMessages() {
        // getMessages and getSystemMessages return the live cache lists, so changes made through
        // them change the cache.
        return messages;
    }

    public final List<MediaRecord> getSystemMessages() {
        return systemMessages;
    }

    // Contact

    /**
     * Returns the live list of cached contacts.
     */
    public final List<Contact2> getContacts() {
        return contacts;
    }

    /**
     * Applies the same field defaults and timestamps as persistContact to each entry. New entries
     * other than the self contact go to index 0 in list order, so the last new entry ends up
     * first.
     */
    public final void saveContacts(List<Contact2> contacts) {
        for (int i = 0, count = contacts.size(); i < count; i++) {
            Contact2 entry = contacts.get(i);
            boolean isNew = entry.getId() == null;

            // Ensure non-null fields
            if (entry.getPath() == null) {
                entry.setMirageId("");
            }
            if (entry.getPath2() == null) {
                entry.setPrimaryNumber("");
            }
            if (entry.getUrl2() == null) {
                entry.setNickname("");
            }
            // Set LastSeen if it was never set
            long now = System.currentTimeMillis();
            if (entry.getLastSeen() == 0) {
                entry.setLastSeen(now);
            }
            // Update LastUpdated timestamp
            entry.setLastUpdated(now);

            if (isNew && entry != selfContact) {
                insertContact(0, entry);
            }
        }

        // Every entry, including ones already stored, is written in one insertOrReplaceInTx batch.
        daoSession.getContactDao().insertOrReplaceInTx(contacts);
    }

    public final Contact2 saveContact(Contact2 contact) {
        return persistContact(contact, false);
    }

    /**
     * Shared write path for contacts. The DAO write always happens. Only a contact that had no id,
     * is not the self contact and is not yet cached is added to the list: appended when
     * beforePendingContacts is true, otherwise put at index 0.
     */
    private Contact2 persistContact(Contact2 contact, boolean beforePendingContacts) {

        boolean isNew = contact.getId() == null;

        // Ensure non-null fields
        if (contact.getPath() == null) {
            contact.setMirageId("");
        }
        if (contact.getPath2() == null) {
            contact.setPrimaryNumber("");
        }
        if (contact.getUrl2() == null) {
            contact.setNickname("");
        }
        // Set LastSeen if it was never set
        long now = System.currentTimeMillis();
        // LastSeen keeps its first value, while LastUpdated changes on every save.
        if (contact.getLastSeen() == 0) {
            contact.setLastSeen(now);
        }
        // Update LastUpdated timestamp
        contact.setLastUpdated(now);

        daoSession.getContactDao().insertOrReplace(contact);

        if (isNew && contact != selfContact && !contacts.contains(contact)) {
            if (beforePendingContacts) {
                insertContact(-1, contact);
            } else {
                insertContact(0, contact);
            }
        }

        return contact;
    }

    // Message

    public final Message2 saveMessage(Message2 message) {
        // A message counts as created only when it had no id and is not already in the cache, so a
        // cached message is never added twice.
        boolean isCreated = message.getId() == null;

        // Ensure sender is persisted
        Contact2 sender = message.getSender();
        // The sender, and a new group, are saved before the message so their rows exist when the
        // message row is written.
        if (sender.getId() == null) {
            sender = persistContact(sender, false);
            message.setSender(sender);
        }

        // Runs only when the message has no group id; a group that already has an id is not saved
        // again.
        if (message.getGroupId() == null) {
            try {
                Group group = message.getGroup();
                if (group != null && group.getId() == null) {
                    group = saveGroup(group);
                    message.setGroup(group);
                }
            } catch (de.greenrobot.dao.DaoException ignored) {
                // Group could not be resolved; save the message without it
            }
        }

        daoSession.getMessageDao().insertOrReplace(message);
        isCreated &= !messages.contains(message);
        if (isCreated) {
            messages.add(message);
        }

        return message;
    }

    // MediaRecord

    public final MediaRecord saveSystemMessage(MediaRecord record) {
        // Same rule as saveMessage: the record is cached only if it had no id and is not cached
        // yet.
        boolean isCreated = record.getId() == null;

        daoSession.getSystemMessageDao().insertOrReplace(record);

        if (isCreated && !systemMessages.contains(record)) {
            systemMessages.add(record);
        }

        return record;
    }

    // Group

    public final synchronized Group saveGroup(Group group) {
        // The only save method synchronized on the instance; the others take no lock.
        boolean isNew = group.getId() == null;

        // Ensure non-null field
        if (group.getPath() == null) {
            group.setRemoteId("");
        }
        if (group.getContactId() == null) {
            group.setName("");
        }
        // Set creation time if it was never set
        long now = System.currentTimeMillis();
        if (group.getCreatedAt() == 0) {
            group.setCreatedAt(now);
        }
        // Update LastUpdated timestamp
        group.setUpdatedAt(now);

        // Ensure owner is persisted
        Contact2 owner = group.getOwner2();
        // The owner must be non-null. It is saved first when it has no id.
        if (owner.getId() == null) {
            owner = persistContact(owner, false);
            group.setOwner(owner);
        }

        GroupDao groupDao = daoSession.getGroupDao();
        SQLiteDatabase db = groupDao.getDatabase();
        // The group row, the deletion of its old member rows and the insertion of the current
        // members are written in one transaction.
        db.beginTransaction();
        groupDao.insertOrReplace(group);

        // Replace all stored members of the group
        GroupMembersDao memberDao = daoSession.getGroupMembersDao();
        QueryBuilder query = QueryBuilder.internalCreate(memberDao);
        query.where(GroupMembersDao$Properties.groupIdProperty.eq(group.getId()));
        // Deletes every stored member row with this group id, without detaching cached member
        // entities.
        query.buildDelete().executeDeleteWithoutDetachingEntities();

        for (GroupMember member : group.getReplies()) {
            // With a null id each member is written as a new row, which matches the full delete
            // above.
            member.setId(null);
            member.setGroup(group);
            // A member whose getCreatedAt is 0 gets setStartTime(now), and one whose getJoinedAt
            // is 0 gets setEndTime(now).
            if (member.getCreatedAt() == 0) {
                member.setStartTime(now);
            }
            if (member.getJoinedAt() == 0) {
                member.setEndTime(now);
            }
            Contact2 contact = member.getMember();
            if (contact.getId() == null) {
                contact = persistContact(contact, false);
                member.setMember(contact);
            }

            memberDao.insertOrReplace(member);
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        // The group is added to the cache only when it was new and is not already listed.
        if (isNew && !groups.contains(group)) {
            groups.add(group);
        }

        return group;
    }

    // Read

    public final Contact2 findContactByIdentifier(String identifier) {
        // Because the search goes one field at a time, a path match anywhere beats a path2 match
        // anywhere. With identifier "x", a contact whose path2 is "x" is returned only if no
        // contact, self included, has path "x". The last pass compares the id as text, so "1"
        // finds the self contact if no earlier field matched.
        if (TextUtils.isEmpty(identifier)) {
            return null;
        }

        // First search self contact, then the other contacts, one field at a time
        Contact2 self = getSelfContact();
        if (identifier.equals(self.getPath())) {
            return self;
        }
        for (Contact2 contact : contacts) {
            if (identifier.equals(contact.getPath())) {
                return contact;
            }
        }
        if (identifier.equals(self.getPath2())) {
            return self;
        }
        for (Contact2 contact : contacts) {
            if (identifier.equals(contact.getPath2())) {
                return contact;
            }
        }
        if (identifier.equals(self.getContactId())) {
            return self;
        }
        for (Contact2 contact : contacts) {
            if (identifier.equals(contact.getContactId())) {
                return contact;
            }
        }
        if (identifier.equals(String.valueOf(self.getId()))) {
            return self;
        }
        for (Contact2 contact : contacts) {
            if (identifier.equals(String.valueOf(contact.getId()))) {
                return contact;
            }
        }

        return null;
    }

    /**
     * @return An existing contact that matches the one supplied in id, path, url2, contactId or path2, checked in that order.
     */
    private Contact2 findExistingContact(Contact2 contact) {
        // A field is tried only when the given contact has it set (a non-null id, or a non-empty
        // string). For each field, the self contact is checked before the cached list.
        if (contact == null) {
            return null;
        }
        Contact2 self = getSelfContact();
        Long id = contact.getId();
        if (id != null) {
            long localId = id;
            if (localId == self.getId()) {
                return self;
            }
            for (Contact2 entry : contacts) {
                id = entry.getId();
                // Cached entries without an id are skipped before the Long is unboxed.
                if (id != null && id == localId) {
                    return entry;
                }
            }
        }
        String path = contact.getPath();
        if (!TextUtils.isEmpty(path)) {
            if (path.equals(self.getPath())) {
                return self;
            }
            for (Contact2 entry : contacts) {
                if (path.equals(entry.getPath())) {
                    return entry;
                }
            }
        }
        String url = contact.getUrl2();
        if (!TextUtils.isEmpty(url)) {
            if (url.equals(self.getUrl2())) {
                return self;
            }
            for (Contact2 entry : contacts) {
                if (url.equals(entry.getUrl2())) {
                    return entry;
                }
            }
        }
        String contactId = contact.getContactId();
        if (!TextUtils.isEmpty(contactId)) {
            if (contactId.equals(self.getContactId())) {
                return self;
            }
            for (Contact2 entry : contacts) {
                if (contactId.equals(entry.getContactId())) {
                    return entry;
                }
            }
        }
        String path2 = contact.getPath2();
        if (!TextUtils.isEmpty(path2)) {
            if (path2.equals(self.getPath2())) {
                return self;
            }
            for (Contact2 entry : contacts) {
                if (path2.equals(entry.getPath2())) {
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Linear scan of the cached groups, compared by getPath. Null or empty input returns null.
     */
    public final Group findGroupByMirageId(String mirageId) {
        if (TextUtils.isEmpty(mirageId)) {
            return null;
        }

        for (Group entry : groups) {
            if (mirageId.equals(entry.getPath())) {
                return entry;
            }
        }
        return null;
    }

    // Delete

    public final boolean deleteMessage(Message2 message) {
        // The database row is deleted only if the message was in the cache. A message that is not
        // cached stays stored, and false is returned.
        boolean deleted = messages.remove(message);
        if (deleted) {
            daoSession.getMessageDao().delete(message);
        }
        return deleted;
    }

    /**
     * Same rule as deleteMessage, applied to system messages.
     */
    public final boolean deleteSystemMessage(MediaRecord record) {
        boolean deleted = systemMessages.remove(record);
        if (deleted) {
            daoSession.getSystemMessageDao().delete(record);
        }
        return deleted;
    }

    /**
     * Sets the pinned flag and saves. A contact without an id is also put at the front of the
     * cache.
     */
    public final void hideContact(Contact2 contact) {
        contact.setPinned(true);
        persistContact(contact, false);
    }

    public static void refreshHomeScreen() {
        HomeScreen.broadcastCacheUpdate();
    }

    /**
     * A position of 0 or more inserts at that index, and a negative one appends. A contact already
     * in the list keeps its place.
     */
    private void insertContact(int position, Contact2 contact) {
        if (contacts.contains(contact)) {
            return;
        }
        if (position >= 0) {
            contacts.add(position, contact);
        } else {
            contacts.add(contact);
        }
    }

    /**
     * Works on the cached match when findExistingContact finds one. It is unpinned, marked dirty
     * and moved to the front of the list. The self contact is put back in the list only when
     * fromList is true. Nothing is written to the database here.
     */
    public final void removeContact(Contact2 contact, boolean fromList) {
        if (contact == null) {
            return;
        }
        // Find in contacts
        Contact2 found = findExistingContact(contact);
        if (found != null) {
            contact = found;
        }

        contact.setPinned(false);
        contacts.remove(contact);
        contact.setDirty(true);
        if (fromList || contact != selfContact) {
            insertContact(0, contact);
        }
    }

    // Media

    public final void removeItem(Media item, boolean saveToDb) {
        // For contacts this works like removeContact with fromList false. The item is stored as
        // saved through setDirty; saveToDb only triggers the home screen refresh.
        if (item == null) {
            return;
        }
        if (item instanceof Contact2) {
            Contact2 contact = (Contact2) item;
            // Find in contacts
            Contact2 found = findExistingContact(contact);
            if (found != null) {
                contact = found;
            }

            contact.setPinned(false);
            contacts.remove(contact);
            contact.setDirty(true);
            if (contact != selfContact) {
                insertContact(0, contact);
                if (saveToDb) {
                    refreshHomeScreen();
                }
            }
        } else if (item instanceof Group) {
            // A group is matched by mirage id, unpinned and marked dirty; the groups list is not
            // changed.
            Group group = (Group) item;
            // Find in groups
            Group found = findGroupByMirageId(group.getPath());
            if (found != null) {
                group = found;
            }

            group.setPinned(false);
            contacts.remove(group);
            group.setDirty(true);
        }
    }

    /**
     * Every path ends in refresh.refresh(), including null or empty input, so refresh must be
     * non-null. Input is walked from last to first and unmatched contacts are appended, so new
     * contacts [A, B, C] end up at the list's end as C, B, A. A matched contact is not saved; only
     * its phone numbers are replaced in memory when both sides are MutableContact.
     */
    public final void deleteContacts(List<? extends Contact2> contacts, Refreshable refresh) {
        if (contacts == null || contacts.isEmpty()) {
            refresh.refresh();
            return;
        }
        // Only look for existing matches when more than one contact is cached
        boolean shouldCheckDuplicates = this.contacts.size() > 1;

        for (int i = contacts.size() - 1; i >= 0; --i) {
            Contact2 contact = contacts.get(i);

            // Look for an existing matching contact
            Contact2 found = shouldCheckDuplicates ? findExistingContact(contact) : null;
            if (found == null) {
                // Persist contact to the end of saved contacts list
                persistContact(contact, true);
            } else if (found != contact && found instanceof MutableContact
                    && contact instanceof MutableContact) {
                // Merge phone numbers
                ((MutableContact) found).setPhoneNumbers(
                        ((MutableContact) contact).getPhoneNumbers());
            }
        }

        // After all contacts have been saved
        refresh.refresh();
    }

    // Read

    public final Message2 findMessageByMirageId(String mirageId) {
        if (TextUtils.isEmpty(mirageId)) {
            return null;
        }

        for (Message2 entry : messages) {
            if (mirageId.equals(entry.getPath())) {
                return entry;
            }
        }
        return null;
    }

    public final void deleteOldestMessage() {
        // Requires at least one cached message, because get(0) throws on an empty list.
        deleteMessage(messages.get(0));
    }

    public final Message2 getLatestMessage() {
        // Returns the last cached message, or null when the cache is empty.
        return messages.isEmpty() ? null :
               messages.get(messages.size() - 1);
    }

    /*
     * Contact and list management
     */

    /**
     * Returns the saved, non-hidden contacts and groups in order of recent activity,
     * up to {@link ContactUtils#getMaxContacts()}. Items beyond that limit are marked as not saved.
     *
     * @see #getSortedLists()
     */
    public final List<Media> getRecentItems() {
        // Sorting comes before filtering, so the cut keeps the first saved, visible items in
        // comparator order. With 12 such items and a maximum of 10, the items at index 10 and 11
        // are marked not saved and the first 10 are returned. Entries are the cached objects, so
        // the flag change stays on them. The result is a subList view of a new list.
        List<Media> contacts = combineContactsAndGroups();
        if (itemComparator == null) {
            itemComparator = new ContactComparator();
        }
        Collections.sort(contacts, itemComparator);

        List<Media> resultContacts = new ArrayList<Media>(contacts.size() / 2);

        for (Media entry : contacts) {
            // Add all saved, non-hidden media to the list
            if (entry.isSaved() && !entry.isHidden()) {
                resultContacts.add(entry);
            }
        }
        int maxContacts = ContactUtils.getMaxContacts();
        int count = resultContacts.size();
        int max = Math.min(count, maxContacts);
        if (maxContacts < count) {
            for (int i = maxContacts; i < count; i++) {
                Media entry = resultContacts.get(i);
                entry.setSaved(false);
            }
        }
        return resultContacts.subList(0, max);
    }

    /**
     * Returns a new list of the messages of a contact or group.
     *
     * @return All messages if {@code item == null}, otherwise the messages of the given contact (without a group) or of the given group.
     */
    public final List<Message2> getMessagesForItem(Media item) {
        // With a contact, a message is taken when it has no group and its sender's compareWith
        // returns 0. With a group, a message is taken when its group's compareToGroup returns 0.
        // Whichever of contact or group does not match the item's type is passed as null.
        List<Message2> messages;
        if (item == null) {
            messages = new ArrayList<Message2>(this.messages);
        } else {
            messages = new ArrayList<Message2>();
            Contact2 contact = item instanceof Contact2 ? (Contact2) item : null;
            Group group = item instanceof Group ? (Group) item : null;
            for (Message2 message : this.messages) {
                Contact2 fromSelf = message.getSender();
                if (message.getGroup() == null && fromSelf.compareWith(contact) == 0) {
                    messages.add(message);
                } else {
                    Group messageGroup = message.getGroup();
                    if (messageGroup != null && messageGroup.compareToGroup(group) == 0) {
                        messages.add(message);
                    }
                }
            }
        }
        return messages;
    }

    /**
     * Return a joined list of {@link #contacts} and {@link #groups}.
     * The returned list is fresh and can be sorted and modified as necessary.
     *
     * @return A combined list.
     */
    private List<Media> combineContactsAndGroups() {
        // Contacts come first, then groups; the entries are the cached objects themselves.
        final List<Contact2> contacts = this.contacts;
        final List<Group> groups = this.groups;

        List<Media> list = new ArrayList<Media>(contacts.size() + groups.size());
        list.addAll(contacts);
        list.addAll(groups);
        return list;
    }

    /**
     * Returns 4 lists:
     * <ol>
     * <li>Most recently active items, see {@link #getRecentItems()}
     * <li>All non-hidden groups, sorted
     * <li>Visible contacts, see {@link #getSortedVisibleContacts()}
     * <li>Enabled, non-hidden contacts and groups, see {@link #getStarredItems()}
     * </ol>
     *
     * @return 4 sub-lists of contacts.
     */
    public final List<Media>[] getSortedLists() {
        // Each call rebuilds all four lists. Building the first one can clear the saved flag on
        // items past the limit, as getRecentItems does.
        List<Media>[] results = new List[4];
        results[0] = getRecentItems();

        List<Media> groupList = new ArrayList<Media>();
        for (Group g : groups) {
            if (!g.isHidden()) {
                groupList.add(g);
            }
        }
        if (groupComparator == null) {
            groupComparator = new ContactKeyComparator();
        }
        Collections.sort(groupList, groupComparator);
        results[1] = groupList;

        results[2] = getSortedVisibleContacts();

        results[3] = getStarredItems();

        return results;
    }

    /**
     * Contacts and groups in cache order, unsorted, keeping those that are enabled and not hidden.
     */
    private List<Media> getStarredItems() {
        List<Media> favContacts = new ArrayList<Media>();
        List<Media> allItems = combineContactsAndGroups();
        for (int i = 0, count = allItems.size(); i < count; i++) {
            Media item = allItems.get(i);
            if (item.isEnabled() && !item.isHidden()) {
                favContacts.add(item);
            }
        }
        return favContacts;
    }

    /**
     * Returns the contacts that are not favorite, pending or hidden and have a primary number, sorted by name.
     */
    private List<Media> getSortedVisibleContacts() {
        // The number check uses getPath2: a null or empty value excludes the contact. Groups are
        // never included.
        List<Media> basicContacts = new ArrayList<Media>();
        for (Contact2 c : contacts) {
            if (!c.isFavorite() && !c.isPending() && !c.isHidden() && !TextUtils.isEmpty(c.getPath2())) {
                basicContacts.add(c);
            }
        }
        if (contactComparator == null) {
            contactComparator = new ContactNameComparator();
        }
        Collections.sort(basicContacts, contactComparator);
        return basicContacts;
    }

    /**
     * Returns the contact matching the identifier, or else the group with that mirage id, or {@code null}.
     */
    public final Media findItemByIdentifier(String identifier) {
        if (TextUtils.isEmpty(identifier)) {
            return null;
        }
        // First search contacts, then search groups
        Contact2 contact = findContactByIdentifier(identifier);
        if (contact != null) {
            return contact;
        } else {
            Group group = findGroupByMirageId(identifier);
            if (group != null) {
                return group;
            }
        }
        return null;
    }

    /**
     * Adds the contact to the end of the cached contacts list if it is missing and not the self
     * contact, which is listed only as getInstance loads it.
     */
    public final void ensureContactListed(Contact2 contact) {
        if (contact != selfContact && !contacts.contains(contact)) {
            // Append to the end of the contacts list
            insertContact(-1, contact);
        }
    }
}
