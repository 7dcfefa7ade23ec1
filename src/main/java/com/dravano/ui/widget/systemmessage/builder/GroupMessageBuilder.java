package com.dravano.ui.widget.systemmessage.builder;

import android.text.TextUtils;

import com.dravano.application.GlobalContext;
import com.dravano.net.SafeJsonObject;
import com.dravano.util.text.StringPair;
import com.dravano.util.text.StringUtils;
import com.priberio.mirage.R;
import com.priberio.mirage.data.Contact2;
import com.priberio.mirage.data.ContactRepository;
import com.priberio.mirage.data.EntityFactory;
import com.priberio.mirage.data.MediaRecord;
import com.priberio.mirage.data.Message3;
import com.priberio.mirage.data.MessageThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory for group based system messages.
 */
public final class GroupMessageBuilder {

    /**
     * Generates a system message when a group is created.
     *
     * @param source The media record with the system message information.
     * @return The generate system message.
     */
    public static SystemMessage createGroupCreated(final MediaRecord source) {
        // Returns null when the group is unknown or closed. The caller then deletes the record
        // instead of showing it.
        SystemMessage message = null;

        final MessageThread group = getGroup(source);
        if (group != null && !group.isClosed()) {
            final String text = buildGroupText(R.string.system_message_group_created_text, group);
            message = new SystemMessage(source, text, group.getImageUrl());
        }

        return message;
    }


    /**
     * Generates a system message when a group is deleted.
     *
     * @param source The media record with the system message information.
     * @return The generate system message.
     */
    public static SystemMessage createGroupDeleted(final MediaRecord source) {
        // Same rule as createGroupCreated: an unknown or closed group gives null.
        SystemMessage message = null;

        final MessageThread group = getGroup(source);
        if (group != null && !group.isClosed()) {
            final String text = buildGroupText(R.string.system_message_group_deleted_text, group);
            message = new SystemMessage(source, text, group.getImageUrl());
        }

        return message;
    }


    /**
     * Generates a system message when a user leaves the group.
     *
     * @param source The media record with the system message information.
     * @return The generate system message.
     */
    public static SystemMessage createGroupLeft(final MediaRecord source) {
        // Unlike the other builders, a closed group still produces a message. A group with no
        // messages gets a message with null text and null image rather than null.
        SystemMessage message = null;

        String text = null;
        String imageUrl = null;

        final MessageThread group = getGroup(source);

        // Any exception, such as a missing participant object, leaves the result null.
        try {
            if (group != null) {
                if (!group.getMessages().isEmpty()) {
                    final SafeJsonObject safeJsonObject = new SafeJsonObject(source.getPath3());
                    final SafeJsonObject participantObj = safeJsonObject.getObject("participant");


                    // Check if it's me the deleted participant
                    final Contact2 selfContact = ContactRepository.getInstance().getSelfContact();
                    // Returns null when the participant who left is the current user.
                    if (selfContact.getId().equals(participantObj.optString("id"))) {
                        return null;
                    }

                    // The leaving participant's thumbnail, when present and not empty, becomes the
                    // image.
                    if (participantObj.has("thumbnails")) {
                        final JSONObject thumbnails = participantObj.getObject("thumbnails").toJson();
                        if (thumbnails.length() > 0) {
                            imageUrl = EntityFactory.buildThumbnailUrl(thumbnails);
                        }
                    }


                    final JSONObject participant = participantObj.toJson();
                    String deletedUser = getParticipantName(participant);

                    text = formatText(R.string.system_message_group_user_left_group_text, null, group.getName(), deletedUser);
                }

                message = new SystemMessage(source, text, imageUrl);
            }
        } catch (Exception ignore) {
            // TODO: log exception
        }

        return message;
    }

    /**
     * Generates a system message for when the group is updated.
     *
     * @param source The source data.
     * @return The generate system message.
     */
    public static SystemMessage createParticipantsUpdated(final MediaRecord source) {
        // Cases are checked in order: self removed, self added, additions only, removals only,
        // then both. The first two use the owner's image.
        String text;
        String imageUrl;

        try {
            final MessageThread group = getGroup(source);

            // If the group doesn't exists, don't generate the message.
            if (group == null || group.isClosed()) {
                return null;
            }

            // Read created and deleted participants in separate lists.
            imageUrl = group.getImageUrl();
            final SafeJsonObject jsonObject = new SafeJsonObject(source.getPath3());
            final JSONArray added = jsonObject.optArray("added");
            final JSONArray deleted = jsonObject.optArray("deleted");

            final int deletedCount = deleted.length();
            final int addedCount = added.length();

            // Check for nothing changed.
            if (addedCount <= 0 && deletedCount <= 0) {
                return null;
            }

            // Check if it's me the deleted participant
            final boolean containsSelfAtDeleted = containsSelf(deleted);
            final boolean containsSelfAtAdded = containsSelf(added);

            // The current user is left out of the count. Example: 3 removed including self gives
            // the removed-members text with {x} = 2. Self alone uses the removed-me text.
            if (containsSelfAtDeleted) {
                if (deletedCount > 1) {
                    text = formatGroupText(R.string.system_message_group_creator_removed_members_text, group, deletedCount - 1, null);
                } else {
                    text = formatGroupText(R.string.system_message_group_creator_removed_me_text, group, 0, null);
                }
                imageUrl = group.getOwner().getImageUrl();
            } else if (containsSelfAtAdded) {
                text = formatGroupText(R.string.system_message_group_creator_added_me_text, group, 0, null);
                imageUrl = group.getOwner().getImageUrl();
            } else if (addedCount > 0 && deletedCount <= 0) {
                // Participants added only.
                final JSONObject firstParticipant = added.getJSONObject(0);
                String otherParticipant = getParticipantName(firstParticipant);

                if (addedCount == 1) {
                    String profile = null;
                    if (firstParticipant.has("thumbnails")) {
                        final JSONObject thumbnails = firstParticipant.getJSONObject("thumbnails");
                        if (thumbnails.length() > 0) {
                            profile = EntityFactory.buildThumbnailUrl(thumbnails);
                        }
                    }

                    text = formatText(R.string.system_message_group_participants_added_text, getDisplayName(group.getOwner()), group.getName(), otherParticipant);
                    // Falls back to the group image when the participant has no usable thumbnail.
                    imageUrl = TextUtils.isEmpty(profile) ? group.getImageUrl() : profile;
                } else {
                    final int moreParticipants = addedCount - 1;
                    text = formatGroupText(R.string.system_message_group_participants_added_plural_text, group, moreParticipants, otherParticipant);
                }
            } else if (deletedCount > 0 && addedCount <= 0) {
                // Participants deleted only.
                final JSONObject firstParticipant = deleted.getJSONObject(0);
                String deletedUser = getParticipantName(firstParticipant);

                if (deletedCount == 1) {
                    String profile = null;
                    if (firstParticipant.has("thumbnails")) {
                        final JSONObject thumbnails = firstParticipant.getJSONObject("thumbnails");
                        if (thumbnails.length() > 0) {
                            profile = EntityFactory.buildThumbnailUrl(thumbnails);
                        }
                    }

                    text = formatText(R.string.system_message_group_participants_deleted_text, null, group.getName(), deletedUser);
                    imageUrl = TextUtils.isEmpty(profile) ? group.getImageUrl() : profile;
                } else {

                    final int moreParticipants = deletedCount - 1;
                    text = formatGroupText(R.string.system_message_group_participants_deleted_plural_text, group, moreParticipants, deletedUser);
                }
            } else {
                // Both additions and removals: a general text with only the group and creator
                // names.
                text = buildGroupText(R.string.system_message_group_participants_updated_text, group);
            }
        } catch (final Exception e) {
            // TODO: log exception
            return null;
        }

        return new SystemMessage(source, text, imageUrl);
    }

    /**
     * @param participants List of participants to check.
     * @return True in case the {@link ContactRepository#getSelfContact} is included in the participants.
     * False otherwise.
     */
    public static boolean containsSelf(final JSONArray participants) throws JSONException {
        // Check if it's me the deleted participant
        boolean result = false;

        // A null or empty array gives false without looking up the self contact. Each entry must
        // be an object with an id, otherwise a JSONException propagates to the caller.
        if (participants != null && participants.length() > 0) {
            final String selfId = ContactRepository.getInstance().getSelfContact().getPath();

            for (int i = 0; i < participants.length(); ++i) {
                final JSONObject jsonObject = participants.getJSONObject(i);
                if (selfId.equals(jsonObject.getString("id"))) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * @param source Source system message record.
     * @return The group that the message refers to.
     */
    private static MessageThread getGroup(final MediaRecord source) {
        // The group id comes from the "group" object in path3. If that object is missing, a null
        // id is passed to the lookup.
        final String json = source.getPath3();
        final SafeJsonObject object = new SafeJsonObject(json);

        final SafeJsonObject result = object.optObject("group");
        final String groupId = result != null ? result.optString("id") : null;

        return ContactRepository.getInstance().findGroupByMirageId(groupId);
    }

    /**
     * Build a replacement text pattern where only the {group name} and {username of the creator} values can be entered.
     *
     * @param resourceId Id of the string that has the text pattern.
     * @param group      Group to be used.
     * @return The formatted text.
     */
    private static String buildGroupText(final int resourceId, final MessageThread group) {
        // Passes null for {username}, so the pattern should use only the group and creator
        // placeholders.
        String groupName = group != null ? group.getName() : null;
        Message3 messages = group != null ? group.getOwner() : null;

        // The owner user name.
        String username = null;
        if (messages != null) {
            username = getDisplayName(messages);
        }

        return formatText(resourceId, username, groupName, null);
    }

    /**
     * Prefers the contact's name and falls back to the username when the name is empty. A null
     * contact gives null.
     */
    private static String getDisplayName(final Message3 message) {
        String name = null;

        if (message != null) {
            name = message.getName();
            if (TextUtils.isEmpty(name)) {
                name = message.getUsername();
            }
        }

        return name;
    }

    /**
     * Build a replacement text pattern where only the {group name}, {username of the creator} and {username} values can be entered.
     *
     * @param resourceId             Id of the string that has the text pattern.
     * @param groupName              Name of the group.
     * @param creatorDisplayName     Username of the group owner.
     * @param otherParticipantName   Name of the other participant.
     * @return The formatted text.
     */
    private static String formatText(int resourceId, String creatorDisplayName, String groupName, String otherParticipantName) {
        // An empty or missing string resource gives null instead of text. Any value not supplied
        // is passed to StringUtils as null.
        String message;
        final String card = GlobalContext.getInstance().getString(resourceId);

        if (TextUtils.isEmpty(card)) {
            message = null;
        } else {
            message = StringUtils.replaceAll(card, new StringPair("{username}", otherParticipantName), new StringPair("{group name}", groupName),
                    new StringPair("{username of the creator}", creatorDisplayName));
        }

        return message;
    }

    /**
     * Build a replacement text pattern where the {group name}, {username of the creator}, {x} and {username} values can be entered.
     *
     * @param resourceId             Id of the string that has the text pattern.
     * @param group                  Group to be used.
     * @param xValue                 Value for {x}; negative values become 0.
     * @param otherParticipant       Name of the other participant.
     * @return The formatted text.
     */
    private static String formatGroupText(int resourceId, final MessageThread group, int xValue, String otherParticipant) {
        final String card = GlobalContext.getInstance().getString(resourceId);
        if (TextUtils.isEmpty(card)) {
            return null;
        }

        final String groupName = group != null ? group.getName() : null;
        final Message3 owner = group != null ? group.getOwner() : null;

        String creatorDisplayName = null;
        if (owner != null) {
            creatorDisplayName = getDisplayName(owner);
        }

        // Get the final number of participants.
        xValue = Math.max(xValue, 0);

        return StringUtils.replaceAll(card, new StringPair("{username}", otherParticipant), new StringPair("{group name}", groupName),
                new StringPair("{username of the creator}", creatorDisplayName), new StringPair("{group name}", groupName),
                new StringPair("{x}", String.valueOf(xValue)));
    }

    /**
     * @param participant Participant information.
     * @return The participant display name.
     */
    private static String getParticipantName(JSONObject participant) {
        // Virtual participants are named by virtual_username, others by username. A missing field
        // or any read error gives the localized "somebody" string.
        String deletedUser;

        try {
            if (EntityFactory.getBoolean(participant, "is_virtual")) {
                deletedUser = participant.getString("virtual_username");
            } else {
                deletedUser = participant.getString("username");
            }
        } catch (Exception e) {
            deletedUser = GlobalContext.getInstance().getString(R.string.somebody);
        }

        return deletedUser;
    }
}
