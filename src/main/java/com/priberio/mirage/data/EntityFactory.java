/*
 * Turns server JSON into local entities, reusing stored ones where it can. Messages, contacts and
 * groups are first looked up in the ContactRepository singleton, by remote id or, for contacts, by
 * phone, and are only created when no match exists; they are then filled in and saved.
 * createMessage builds its sender through createUser and, when a group is attached, its group
 * through createGroup. createGroup in turn runs createUser for the owner and for every
 * participant. Timestamps are read as UTC "yyyy-MM-dd HH:mm:ss" through one shared formatter, and
 * a missing or unparsable value becomes 0; boolean flags accept "true" or "1".
 */
package com.priberio.mirage.data;

import android.text.TextUtils;
import android.util.Log;

import com.dravano.log.LogUtil;
import com.dravano.ui.widget.systemmessage.builder.SystemMessageFactory;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Factory to fill in the objects used in the application with data from JSON objects.
 */
public final class EntityFactory
{
    /**
     * Shared by every parse. parseTimestamp sets its zone to UTC before each use, so wall-clock
     * strings are read as UTC rather than as device time.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Returns epoch milliseconds, or 0 when the text is null, empty or does not match the pattern.
     * A parse failure is logged and not thrown.
     */
    private static long parseTimestamp(final String timestamp)
    {
        long result = 0;
        if (!TextUtils.isEmpty(timestamp)) {
            try {
                DATE_FORMAT.setTimeZone(UTC);
                result = DATE_FORMAT.parse(timestamp).getTime();
            } catch (final ParseException exc) {
                LogUtil.logError("EntityFactory", exc);
            }
        }
        return result;
    }

    /**
     * Builds or updates the message stored under data.id. Throws JSONException when id, type or
     * Sender is missing, and passes on UnsupportedMessageException from MediaType.fromValue for an
     * unknown type.
     */
    public static Message2 createMessage(final JSONObject data)
            throws UnsupportedMessageException, JSONException
    {
        final String id = data.getString("id");
        final ContactRepository repository = ContactRepository.getInstance();
        // A message already stored under this remote id is updated in place, so the same remote id
        // maps to the same object.
        Message2 message = repository.findMessageByMirageId(id);
        if (message == null) {
            message = new Message2();
            message.setRemoteId(id);
        }
        final MediaType type = MediaType.fromValue(data.getString("type"));
        message.setType(type);

        final Contact2 contact = createUser(data.getJSONObject("Sender"));
        // A message with no group key has its sender marked as not pending.
        final boolean pontual = !data.has("group");
        if (pontual) {
            contact.setPending(false);
        }
        // setSender unboxes the contact's id into a long field, so a contact without a local id is
        // saved before it is attached.
        if (contact.getId() == null) {
            repository.saveContact(contact);
        }
        message.setSender(contact);
        message.setText(data.optString("text"));
        // A created_at that is present but JSON null gives 0 through getStringOrDefault and
        // parseTimestamp. Only a missing key falls back to the current time.
        if (data.has("created_at")) {
            message.setCreatedAt(parseTimestamp(getStringOrDefault(data, "created_at", null)));
        } else {
            message.setCreatedAt(System.currentTimeMillis());
        }
        // optString gives an empty string, not null, for a missing image or video entry.
        final JSONObject assets = data.optJSONObject("assets");
        if (assets != null) {
            message.setImageUrl(assets.optString("image"));
            message.setVideoUrl(assets.optString("video"));
        }

        if (data.has("group")) {
            final JSONObject groupData = data.getJSONObject("group");
            // A group already stored under this remote id is used as it is; the JSON only builds
            // one when none exists.
            Group group = repository.findGroupByMirageId(groupData.getString("id"));
            if (group == null) {
                try {
                    // Create valid group object.
                    group = createGroup(groupData);
                    // Avoid storing an invalid group which misses its name or owner ID.
                    if (TextUtils.isEmpty(group.getContactId()) || group.getOwnerId() == 0) {
                        group = null;
                    }
                } catch (JSONException e) {
                    // A malformed group payload is dropped, so the message is still returned, only
                    // without a group.
                    group = null;
                }
            }
            if (group != null) {
                if (group.getId() == null) {
                    repository.saveGroup(group);
                }
                message.setGroup(group);
                // If the sender is already a member, stamps the sender's membership with the
                // current time as its update time; saveGroup is then called a second time after
                // that change.
                group.touchMember(contact);
                repository.saveGroup(group);
            }
        }

        return message;
    }

    /**
     * Accepts only message_type SYSTEM. A body_type starting with GROUP_ becomes a single record
     * and BULK_MESSAGE becomes a record group. Anything else raises UnsupportedMessageException,
     * including a missing body_type, which is read as an empty string.
     */
    public static MediaRecord createSystemMessage(final JSONObject data)
            throws UnsupportedMessageException, JSONException
    {
        final String messageType = data.optString("message_type");
        if ("SYSTEM".equals(messageType)) {
            final MediaRecord result = new MediaRecord();
            result.setKey(data.getString("id"));
            final String body = getStringOrDefault(data, "body_type", "");
            if (body.startsWith("GROUP_")) {
                // The record reuses its fields: url holds the body_type and path holds the raw
                // body text.
                result.setUrl(body);
                result.setPath(getStringOrDefault(data, "body", null));
                // Timestamp precedence is created_at, then date, then the current time; a
                // JSON-null value at the chosen key gives 0.
                if (data.has("created_at")) {
                    result.setTimestamp(
                            parseTimestamp(getStringOrDefault(data, "created_at", null)));
                } else if (data.has("date")) {
                    result.setTimestamp(
                            parseTimestamp(getStringOrDefault(data, "date", null)));
                } else {
                    result.setTimestamp(System.currentTimeMillis());
                }
                return result;
            } else if (body.equals("BULK_MESSAGE")) {
                return createBulkSystemMessage(data);
            } else {
                throw new UnsupportedMessageException("Unsupported SYSTEM message type "
                        + "(only GROUP_ or BULK_MESSAGE message type currently supported) : " + body);
            }

        } else {
            throw new UnsupportedMessageException("Unsupported message type "
                    + "(only SYSTEM message type currently supported) : " + messageType);
        }
    }

    /**
     * Wraps each entry of body.responses in a child record. Each child gets the TYPE_BULK url, the
     * parsed date, a fresh UUID key, and the entry's JSON text as its path. Returns null when body
     * or responses is missing or not of the expected JSON type.
     */
    private static MediaRecord createBulkSystemMessage(final JSONObject data) {
        // Loaded once, so every generated key is checked against the same list of stored system
        // messages.
        final List<MediaRecord> systemRecords = ContactRepository.getInstance().getSystemMessages();

        MediaRecord result = new RecordGroup();
        result.setUrl(SystemMessageFactory.TYPE_BULK);

        try {
            // A missing or null date gives every child a timestamp of 0.
            final long timestamp = parseTimestamp(
                    getStringOrDefault(data, "date", null));
            JSONArray jsonResponses = data.getJSONObject("body").getJSONArray("responses");
            ArrayList<MediaRecord> children = new ArrayList<MediaRecord>(jsonResponses.length());
            for (int i = 0; i < jsonResponses.length(); i++) {
                MediaRecord record = new MediaRecord();
                record.setUrl(SystemMessageFactory.TYPE_BULK);
                record.setTimestamp(timestamp);
                record.setKey(generateUniqueId(systemRecords));
                record.setPath(jsonResponses.getJSONObject(i).toString());
                children.add(record);
            }
            ((RecordGroup) result).setChildren(children);
        } catch (JSONException e) {
            // The partly built group is discarded, so a caller gets null rather than a record with
            // no children.
            Log.e("EntityFactory", "failed to parse bulk system message");
            result = null;
        }

        return result;
    }

    /**
     * Draws random UUIDs until none matches the key of an existing system record. With an empty
     * list the first UUID is returned unchanged.
     */
    private static String generateUniqueId(List<MediaRecord> systemRecords) {
        String uuid = UUID.randomUUID().toString();

        boolean match;
        do {
            match = false;
            for (MediaRecord systemRecord : systemRecords) {
                if (uuid.equals(systemRecord.getPath())) {
                    match = true;
                    break;
                }
            }
            if (match) {
                uuid = UUID.randomUUID().toString();
            }
        } while (match);

        return uuid;
    }

    /**
     * Resolves a contact by the id field, then by telephone, and creates one only when neither
     * matches. Returns null when both are empty; id must be present or JSONException is thrown.
     * Profile fields come from a nested User object when there is one, otherwise from data itself;
     * telephone and a top-level thumbnails entry always come from data.
     */
    public static Contact2 createUser(final JSONObject data) throws JSONException
    {
        Contact2 result = null;
        final String id = data.getString("id");
        // A missing telephone key gives an empty string and a JSON-null one gives null; both count
        // as empty in the check below.
        final String phone = data.has("telephone") ? getStringOrDefault(data, "telephone",
                null) : "";
        if (!TextUtils.isEmpty(id) || !TextUtils.isEmpty(phone)) {
            final ContactRepository repository = ContactRepository.getInstance();
            // True only for a contact created here; the virtual flags below fill values only on
            // such new contacts.
            boolean remote = false;
            result = repository.findContactByIdentifier(id);
            if (result == null) {
                result = repository.findContactByIdentifier(phone);
                if (result == null) {
                    result = new Contact2();
                    remote = true;
                }
            }
            result.setMirageId(id);
            JSONObject dataToFill;
            if (data.has("thumbnails")) {
                // A thumbnails entry inside dataToFill is applied later and overrides this one.
                result.setPhotoUrl(buildThumbnailUrl(data.get("thumbnails")));
            }
            if (data.has("User")) {
                dataToFill = data.getJSONObject("User");
            } else {
                dataToFill = data;
            }
            if (dataToFill.has("username") && !dataToFill.isNull("username")) {
                result.setNickname(getStringOrDefault(dataToFill, "username", ""));
            }
            if (data.has("telephone") && !data.isNull("telephone")) {
                result.setPrimaryNumber(phone);
            }
            // Server flags map onto the contact as is_blocked to hidden, is_verified to hidden2
            // and is_deleted to pinned; email_address goes to alias.
            if (dataToFill.has("is_blocked")) {
                result.setHidden(getBoolean(dataToFill, "is_blocked"));
            }
            if (dataToFill.has("is_verified")) {
                result.setHidden2(getBoolean(dataToFill, "is_verified"));
            }
            if (dataToFill.has("is_deleted")) {
                result.setPinned(getBoolean(dataToFill, "is_deleted"));
            }
            if (dataToFill.has("thumbnails")) {
                result.setPhotoUrl(buildThumbnailUrl(dataToFill.get("thumbnails")));
            }
            if (dataToFill.has("email_address")) {
                result.setAlias(getStringOrDefault(dataToFill, "email_address", null));
            }
            // When is_virtual is absent, the friend flag is cleared on any contact, new or stored.
            // When it is present, it only sets the flag on a new contact.
            if (dataToFill.has("is_virtual")) {
                if (remote) {
                    result.setFriend(getBoolean(dataToFill, "is_virtual"));
                }
            } else {
                result.setFriend(false);
            }
            // Likewise, a missing or null virtual_username clears the user name on every contact,
            // but a value only fills it on a new one.
            if (dataToFill.has("virtual_username") && !dataToFill.isNull("virtual_username")) {
                if (remote) {
                    result.setUserName(getStringOrDefault(dataToFill, "virtual_username", null));
                }
            } else {
                result.setUserName(null);
            }
            // Runs for both new and stored contacts, after all fields are set.
            ContactRepository.getInstance().ensureContactListed(result);
        }
        return result;
    }

    public static Contact2 parseUser(final String text) throws JSONException
    {
        return createUser(new JSONObject(text));
    }

    /**
     * Takes a thumbnail object, or the first object of an array, and returns prefix + size + '.' +
     * ext. It uses the only size, or else the second one: for prefix p/, sizes [64, 128] and ext
     * jpg, the result is p/128.jpg. Returns null for an empty array, a missing or empty sizes
     * list, or an input of any other type. A missing prefix or ext throws JSONException.
     */
    public static String buildThumbnailUrl(final Object input) throws JSONException
    {
        String result = null;
        JSONObject thumb = null;
        if (input instanceof JSONObject) {
            thumb = (JSONObject) input;
        } else if (input instanceof JSONArray) {
            final JSONArray images = (JSONArray) input;
            if (images.length() > 0) {
                thumb = images.getJSONObject(0);
            } else {
                return result;
            }
        }
        if (thumb != null) {
            final String prefix = thumb.getString("prefix");
            final String ext = thumb.getString("ext");
            final JSONArray sizes = thumb.optJSONArray("sizes");
            if (sizes != null && sizes.length() > 0) {
                result = prefix + (sizes.length() == 1 ? sizes.get(0) : sizes.get(1)) + '.' + ext;
            }
        }
        return result;
    }

    /**
     * True for the text true in any letter case or for 1, so both a JSON boolean true and the
     * number 1 count. Anything else, such as yes or 0, gives false. A missing key throws
     * JSONException.
     */
    public static boolean getBoolean(final JSONObject data, final String name)
            throws JSONException
    {
        final String toBeParsed = data.getString(name);
        boolean result = Boolean.parseBoolean(toBeParsed);
        if (!result) {
            result = "1".equals(toBeParsed);
        }
        return result;
    }

    /**
     * Returns the default for a missing key as well as for a JSON null. Other values come back
     * through getString, so a number is returned as its text.
     */
    private static String getStringOrDefault(final JSONObject data,
                                             final String name, final String defaultValue)
            throws JSONException
    {
        return data.isNull(name) ? defaultValue : data.getString(name);
    }

    /**
     * Builds or updates the group stored under data.id, then rebuilds its member list; the owner
     * and participants entries are required. The group is saved after setOwner and before the
     * participants are processed. setMembers runs last because it replaces the whole list and
     * appends an owner membership when the owner is not among the participants.
     */
    public static Group createGroup(final JSONObject data) throws JSONException
    {
        final ContactRepository repository = ContactRepository.getInstance();
        final String id = data.getString("id");
        Group group = repository.findGroupByMirageId(id);
        if (group == null) {
            group = new Group();
            group.setRemoteId(id);
        }
        // A missing or null name becomes an empty string, which createMessage treats as an
        // unusable group.
        group.setName(getStringOrDefault(data, "name", ""));
        group.setThumbFile(data.optString("thumb_file"));
        if (data.has("is_blocked")) {
            group.setHidden(getBoolean(data, "is_blocked"));
        }
        if (data.has("is_verified")) {
            group.setVerified(getBoolean(data, "is_verified"));
        }
        if (data.has("is_deleted")) {
            group.setPinned(getBoolean(data, "is_deleted"));
        }
        if (data.has("created_at")) {
            group.setCreatedAt(parseTimestamp(getStringOrDefault(data, "created_at", null)));
        } else {
            group.setCreatedAt(System.currentTimeMillis());
        }
        final Contact2 creator = createUser(data.getJSONObject("owner"));
        // setOwner copies the owner's id into a long field, so an owner without a local id is
        // saved first.
        if (creator.getId() == null) {
            repository.saveContact(creator);
        }
        group.setOwner(creator);
        repository.saveGroup(group);

        final JSONArray users = data.getJSONArray("participants");
        final int userCount = users.length();
        final List<Envelope> members = new ArrayList<>(userCount);
        for (int index = 0; index < userCount; index++) {
            final JSONObject userData = users.getJSONObject(index);
            final Contact2 user = createUser(userData);
            // A participant not yet stored locally is marked pending before it is saved.
            if (user.getId() == null) {
                user.setPending(true);
            }
            repository.saveContact(user);
            // An existing membership is reused, so its timestamps are updated rather than a second
            // row being created.
            Envelope groupMember = group.getReply(user);
            if (groupMember == null) {
                groupMember = new GroupMember();
                groupMember.setThread(group);
                groupMember.setMessage(user);
            }
            // Server timestamps map onto the membership as created_at to start time, join_at to
            // end time and updated_at to size. GroupMember stores these as createdAt, joinedAt and
            // updatedAt.
            if (userData.has("created_at")) {
                groupMember.setStartTime(parseTimestamp(getStringOrDefault(userData, "created_at",
                        null)));
            }
            if (userData.has("join_at")) {
                groupMember.setEndTime(parseTimestamp(getStringOrDefault(userData, "join_at",
                        null)));
            }
            if (userData.has("updated_at")) {
                groupMember.setSize(parseTimestamp(getStringOrDefault(userData, "updated_at",
                        null)));
            }
            members.add(groupMember);
        }
        group.setMembers(members);
        return group;
    }
}
