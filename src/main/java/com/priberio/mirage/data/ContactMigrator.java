/*
 * Moves the legacy store's contacts and messages into ContactRepository as a one-time background
 * job, and keeps its stage in default preferences under migrate_dao. Running the thread asks
 * DataPersistenceManager to restore its data with this object as the Refreshable, and refresh then
 * does the copying. It copies the legacy self contact onto the repository self contact, then each
 * other contact that has a mirage id and is not a team user, then each message with its sender.
 * Contacts are matched by mirage id and then by telephone before a new one is built, and
 * copyContactFields maps the legacy fields in both passes. Stage 2 is written after the legacy
 * data is cleared, and from then on run does nothing.
 */
package com.priberio.mirage.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dravano.datamanager.DataPersistenceManager;
import com.dravano.entities.AddressBookContact;
import com.dravano.entities.Contact;
import com.dravano.entities.MeContact;
import com.dravano.entities.Message;
import com.priberio.mirage.Refreshable;
import com.priberio.mirage.contacts.ContactUtils;
import com.priberio.mirage.contacts.PhoneBookContact;
import com.priberio.mirage.contacts.TeamMirageContact;
import com.priberio.mirage.contacts.vip.SendToAllContact;

import java.util.List;

/**
 * Migrates contacts and messages from DataPersistenceManager to ContactRepository.
 */
public final class ContactMigrator extends Thread implements Refreshable {

    /**
     * Holds the migration stage under the key migrate_dao, read by getMigrationState and written
     * by markMigrationStarted and refresh.
     */
    private SharedPreferences preferences;
    private ContactRepository repository;

    /**
     * ContactRepository.getInstance opens the database and loads every cached table on first use,
     * so the first construction does disk work on the calling thread.
     */
    public ContactMigrator(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        repository = ContactRepository.getInstance();
    }

    @Override
    public final void run() {
        // Stages 0 and 1 both start the restore, so a migration that stopped before stage 2 starts
        // again from the beginning. Stage 2, or any other stored value, skips it.
        switch (getMigrationState()) {
            case 0:
                // Not yet migrated
                markMigrationStarted();
                break;
            case 1:
                // In progress
                markMigrationStarted();
                break;
            default:
                break;
        }
    }

    /**
     * Stage 1 is written before the restore starts, so an interrupted run still reads as
     * unfinished and is retried. SharedPreferences.apply writes asynchronously.
     */
    private void markMigrationStarted() {
        // In progress
        preferences.edit().putInt("migrate_dao", 1).apply();
        // Restore contacts
        DataPersistenceManager.getInstance().restore(this);
    }

    /**
     * Called once the legacy data is restored: copies the legacy contacts and messages
     * into the repository and marks the migration as completed.
     */
    @Override
    public final void refresh() {
        // Local copy of the field, used by both copy loops below.
        final ContactRepository repository = this.repository;
        DataPersistenceManager oldManager = DataPersistenceManager.getInstance();
        // The legacy self contact is not matched by identifier: its fields always go onto the
        // repository row with id 1, which getSelfContact creates if it is missing.
        MeContact meContact2 = oldManager.getMeContact();
        if (meContact2 != null) {
            Contact2 selfContact = repository.getSelfContact();
            // Update contact data
            copyContactFields(selfContact, meContact2);
            repository.saveContact(selfContact);
        }

        List<? extends Contact> persistedContacts = oldManager.getContacts();
        long now = System.currentTimeMillis();
        // Walks from the end and removes each element, which drains the legacy list. The index
        // also sets savedAt below: with 3 contacts and now = 1000, indexes 2, 1 and 0 get 998, 999
        // and 1000, so the legacy list's first entry is the most recent.
        for (int count = persistedContacts.size(), i = count - 1; i >= 0; i--) {
            Contact persistedContact = persistedContacts.remove(i);
            String mirageId = persistedContact.getMirageId();
            if (TextUtils.isEmpty(mirageId)) {
                continue;
            }
            if (TeamMirageContact.isTeamUser(mirageId)) {
                // Filter out team mirage
                continue;
            }

            // findContactByIdentifier compares the string against several fields of the self
            // contact and of the cached contacts, so a match may also be the repository self
            // contact.
            Contact2 newContact = repository.findContactByIdentifier(mirageId);
            if (newContact == null) {
                // Contact does not exist in the repository yet
                String telephone = persistedContact.getTelephone();
                newContact = repository.findContactByIdentifier(telephone);
                if (newContact == null) {
                    int phoneBookId = 0;
                    if (persistedContact instanceof AddressBookContact) {
                        phoneBookId = ((AddressBookContact) persistedContact).getPhoneBookId();
                    }
                    // No match, create a new contact
                    List<String> phoneNumbers = persistedContact.getPhoneNumbers();
                    // A contact with neither a phone-book id nor phone numbers becomes a plain
                    // Contact2. Any other becomes a PhoneBookContact, so copyContactFields also
                    // copies its numbers and lookup key.
                    if (phoneBookId == 0 && (phoneNumbers == null || phoneNumbers.isEmpty())) {
                        // Manual contact
                        newContact = new Contact2();
                    } else {
                        // Phone book contact
                        newContact = new PhoneBookContact();
                    }
                }
            }
            // Update contact data
            copyContactFields(newContact, persistedContact);
            // Update saved timestamp so migrated contacts will be in recent contacts
            newContact.setSavedAt(now - i);
            // saveContact puts a contact that has no id at the front of the cached list. A contact
            // found in the repository is rewritten and keeps its place.
            repository.saveContact(newContact);
        }

        Message oldMessage;
        List<Message> persistedMessages = DataPersistenceManager.getInstance().getMessages();
        // Same backwards draining as the contact loop, applied to the legacy messages.
        for (int count = persistedMessages.size(), i = count - 1; i >= 0; i--) {
            oldMessage = persistedMessages.remove(i);
            Contact oldSender = oldMessage.getContact();
            // The sender is resolved like a contact above, but without the empty-id or team-user
            // skip, and a miss always yields a new PhoneBookContact.
            Contact2 sender = repository.findContactByIdentifier(oldSender.getMirageId());
            if (sender == null) {
                sender = repository.findContactByIdentifier(oldSender.getTelephone());
                if (sender == null) {
                    sender = new PhoneBookContact();
                }
            }
            String mirageId = oldSender.getMirageId();
            // Team-user and send-to-all senders are linked to the message without taking field
            // values from the legacy record.
            if (!(TeamMirageContact.isTeamUser(mirageId) || SendToAllContact.isSendToAll(mirageId))) {
                copyContactFields(sender, oldSender);
            }

            Message2 message = repository.findMessageByMirageId(oldMessage.getMirageId());
            if (message == null) {
                message = new Message2();
            }
            // A sender without an id is saved first, so it gets a row and enters the contact cache
            // before the message is linked to it.
            if (sender.getId() == null) {
                repository.saveContact(sender);
            }
            message.setSender(sender);
            message.setCreatedAt(oldMessage.getCreated());
            message.setRemoteId(oldMessage.getMirageId());
            message.setText(oldMessage.getText());
            message.setImageUrl(oldMessage.getThumbnail());
            message.setTypeName(oldMessage.getType());
            message.setVideoUrl(oldMessage.getVideo());
            message.setRead(oldMessage.isInTutorial());
            repository.saveMessage(message);
        }

        // Move to stage 2
        DataPersistenceManager.getInstance().clearPersistedData();
        // Stage 2 makes later runs skip the migration. The home screen is then told to reload from
        // the repository cache.
        preferences.edit().putInt("migrate_dao", 2).apply();
        ContactRepository.refreshHomeScreen();
    }

    /**
     * Migration phases:<ol>
     * <li>{@code 0}: Not started</li>
     * <li>{@code 1}: Loading persisted data from legacy system</li>
     * <li>{@code 2}: Completed migration</li>
     * </ol>
     *
     * @return The current migration stage.
     */
    public final int getMigrationState() {
        // Returns 0 when the key has never been written.
        return preferences.getInt("migrate_dao", 0);
    }

    /**
     * Copies the fields of a legacy contact into a repository contact.
     */
    private static void copyContactFields(Contact2 target, Contact source) {
        target.setBlocked(source.isBlocked());
        target.setFirstName(source.getFirstName());
        target.setLastName(source.getLastName());
        target.setMirageId(source.getMirageId());
        target.setImageSize(source.getRenderAnimationCode());
        target.setLoaded(source.isSending());
        target.setPrimaryNumber(source.getTelephone());
        target.setThumbnail(source.getThumbnail());
        target.setNickname(source.getUsername());
        target.setVerified(source.isVerified());

        // Numbers and the lookup key are copied only for phone-book targets. Plain phone numbers
        // are used when present, and the hashed ones otherwise. An address-book source's
        // phone-book id becomes the sort name through ContactUtils.getLookupKey, and then
        // ContactUtils.loadContactName runs on the target.
        if (target instanceof PhoneBookContact) {
            PhoneBookContact phoneBookContact = (PhoneBookContact) target;
            List<String> phoneNumbers = source.getPhoneNumbers();
            if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
                phoneBookContact.setPhoneNumbers(phoneNumbers);
            } else {
                target.setNumbers(source.getPhoneNumbersHashed());
            }

            if (source instanceof AddressBookContact) {
                target.setSortName(ContactUtils.getLookupKey(Long.valueOf(((AddressBookContact) source).getPhoneBookId())));
            }

            ContactUtils.loadContactName(phoneBookContact);
        }
    }

    /**
     * Returns whether the count is below 20000 and legacy persisted data exists.
     *
     * @param contactCount The number of persisted contacts that have not been loaded yet.
     */
    public static boolean hasEnoughCapacity(int contactCount) {
        // Both conditions must hold: 19999 passes the count check, 20000 does not.
        return contactCount < 20000 &&
                DataPersistenceManager.getInstance().hasPersistedData();
    }
}
