/*
 * Builds a displayable SystemMessage from a stored MediaRecord by switching on the record's type
 * string, read from getUrl. The group types go to GroupMessageBuilder, a screenshot record becomes
 * a message directly, and a bulk record is parsed here from the JSON returned by getPath3. A null
 * result means there is nothing to show; the view then deletes that record from the repository
 * instead of queueing it.
 */
package com.dravano.ui.widget.systemmessage.builder;

import android.text.TextUtils;

import com.dravano.application.GlobalContext;
import com.dravano.net.SafeJsonObject;
import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.MediaRecord;
import com.priberio.mirage.data.TextRecord;

public final class SystemMessageFactory {

    /**
     * create matches these strings exactly and case-sensitively against MediaRecord.getUrl().
     */
    public static String TYPE_GROUP_DELETED = "GROUP_DELETED";
    public static String TYPE_GROUP_ADDED = "GROUP_ADDED";
    public static String TYPE_GROUP_LEFT = "GROUP_LEFT";
    public static String TYPE_GROUP_METADATA_UPDATED = "GROUP_METADATA_UPDATED";
    public static String TYPE_GROUP_PARTICIPANTS_UPDATED = "GROUP_PARTICIPANTS_UPDATED";
    public static String TYPE_SCREENSHOT = "SCREENSHOT";
    public static String TYPE_BULK = "BULK";

    public static int ERROR_CODE_INVALID_PHONE = 2701;
    public static int ERROR_CODE_BLOCKED_USER = 508;

    /**
     * Create a system message from a {@link com.priberio.mirage.data.MediaRecord}.
     *
     * @param system The {@link com.priberio.mirage.data.MediaRecord} with the system message information.
     * @return The {@link com.dravano.ui.widget.systemmessage.builder.SystemMessage} created. Null in case of no information.
     */
    public static SystemMessage create(final MediaRecord system) {
        SystemMessage message = null;

        // equals is called on type, so a record whose getUrl returns null throws
        // NullPointerException here rather than yielding null.
        final String type = system.getUrl();
        new StringBuilder("Creating a system message holder - ").append(type).append(": {").append(system.getPath3()).append("}");

        // Try to identify the message
        if (type.equals(TYPE_GROUP_ADDED)) {
            message = GroupMessageBuilder.createGroupCreated(system);
        } else if (type.equals(TYPE_GROUP_DELETED)) {
            message = GroupMessageBuilder.createGroupDeleted(system);
        } else if (type.equals(TYPE_GROUP_LEFT)) {
            message = GroupMessageBuilder.createGroupLeft(system);
        } else if (type.equals(TYPE_GROUP_PARTICIPANTS_UPDATED)) {
            message = GroupMessageBuilder.createParticipantsUpdated(system);
        } else if (type.equals(TYPE_SCREENSHOT)) {
            // The cast requires a screenshot record to be a TextRecord, otherwise
            // ClassCastException escapes to the caller.
            message = new SystemMessage(system, system.getPath3(), ((TextRecord) system).getText());
        } else if (type.equals(TYPE_BULK)) {
            message = createBulkMessage(system);
        } else if (type.equals(TYPE_GROUP_METADATA_UPDATED)) {
            // Metadata updates, like unrecognised types, leave message null, so the caller deletes
            // the record without displaying anything.
            new StringBuilder("Ignoring system message = ").append(type).append(".");
        } else {
            new StringBuilder("System message not identified = ").append(type).append(".");
        }

        return message;
    }

    /**
     * Reads the recipient and error objects from the getPath3 JSON; an exception from any step,
     * including a null contact lookup or a missing field, is caught and the method returns null.
     */
    private static SystemMessage createBulkMessage(final MediaRecord source) {
        SystemMessage message = null;

        try {
            final SafeJsonObject jsonObject = new SafeJsonObject(source.getPath3());
            final String userId = jsonObject.getObject("recipient").optString("id");

            String username;
            String url = null;

            // With a recipient id the username and avatar URL come from the stored contact;
            // without one the JSON name is used and the message carries no image.
            if (!TextUtils.isEmpty(userId)) {
                final Contact2 contact = ContactRepository.getInstance().findContactByIdentifier(userId);
                username = contact.getUsername();
                url = contact.getImageUrl();
            } else { // The recipient has no id, use its name
                username = jsonObject.getObject("recipient").getString("name");
            }

            final int errorCode = jsonObject.getObject("error").getInt("code");
            // Only ERROR_CODE_INVALID_PHONE selects the invalid-phone text; every other code, for
            // example 508 or an unknown value, gets the blocking-user text.
            int cardId = errorCode == ERROR_CODE_INVALID_PHONE ?
                    R.string.system_message_bulk_invalid_phone : R.string.system_message_bulk_blocking_user;

            // Only the {username} placeholder is replaced in the chosen resource string.
            String text = StringUtils.replaceAll(
                    GlobalContext.getInstance().getResources().getString(cardId),
                    new StringPair("{username}", username));

            message = new SystemMessage(source, text, url);

        } catch (Exception e) {
            // TODO: log the exception
        }

        return message;

    }


}
