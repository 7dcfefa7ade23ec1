// Stand-in server: the backend's state in memory and its API endpoints (users, registration, search, blocks, subscriptions, groups, messages, chunked uploads).
package stubs.server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Backend {

    /** Seconds an upload token stays valid. */
    static final int UPLOAD_VALIDITY = 3600;

    static final class User {
        final String id;
        String telephone, cc, username, firstName, lastName, email, virtualName;
        int picture;
        boolean verified, deleted, virtual;
        final long createdAt = System.currentTimeMillis();
        final Set<String> blocked = new LinkedHashSet<>(), subscriptions = new LinkedHashSet<>();
        final Map<String, String> deviceTokens = new LinkedHashMap<>(), settings = new LinkedHashMap<>();
        final List<String> inbox = new ArrayList<>();
        final List<JSONObject> system = new ArrayList<>();
        int unread;

        User(String id) {
            this.id = id;
        }
    }

    static final class Group {
        final String id;
        final User owner;
        String name, thumb;
        boolean deleted;
        final long createdAt = System.currentTimeMillis();
        long updatedAt = createdAt;
        /** Participants (the owner is not one) with the time they joined. */
        final Map<User, Long> participants = new LinkedHashMap<>();
        final Map<User, Long> mutedUntil = new HashMap<>();

        Group(String id, User owner) {
            this.id = id;
            this.owner = owner;
        }

        boolean isMember(User u) {
            return u == owner || participants.containsKey(u);
        }

        List<User> members() {
            List<User> all = new ArrayList<>();
            all.add(owner);
            all.addAll(participants.keySet());
            return all;
        }
    }

    static final class Message {
        final String id, type, text, media;
        final User sender;
        Group group;
        final long createdAt = System.currentTimeMillis();

        Message(String id, String type, String text, String media, User sender) {
            this.id = id;
            this.type = type;
            this.text = text;
            this.media = media;
            this.sender = sender;
        }
    }

    static final class Upload {
        final String utid;
        final User owner;
        final int total;
        final long startedAt = System.currentTimeMillis();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int next;
        String media;

        Upload(String utid, User owner, int total) {
            this.utid = utid;
            this.owner = owner;
            this.total = total;
        }

        int validity() {
            return Math.max(0, UPLOAD_VALIDITY - (int) ((System.currentTimeMillis() - startedAt) / 1000));
        }
    }

    /** A stored file: its bytes and content type. */
    static final class Media {
        final byte[] bytes;
        final String type;

        Media(byte[] bytes, String type) {
            this.bytes = bytes;
            this.type = type;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final int shaRounds;
    private int nextId;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    /** Pending SMS codes by telephone: {code, state, cc}. */
    final Map<String, String[]> codes = new HashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Message> messages = new HashMap<>();
    final Map<String, Upload> uploads = new HashMap<>();
    final Map<String, Media> media = new HashMap<>();

    Backend(int shaRounds) {
        this.shaRounds = shaRounds;
    }

    /** One request: the effective method, the path without slashes at its ends, the fields and the base URL of absolute links. */
    synchronized JSONObject handle(String method, String path, Form form, String base) throws JSONException {
        Request r = new Request(method, path, form, base);
        if (path.equals("registration")) {
            return register(r);
        }
        if (path.equals("registration/code")) {
            return verify(r);
        }
        User me = tokens.get(form.get("access_token"));
        if (me == null || me.deleted) {
            return fail(401, "Invalid access token");
        }
        String[] s = path.split("/");
        String id = s.length > 1 ? s[1] : null;
        switch (s[0]) {
            case "me":
                return s.length == 1 ? me(r, me) : meSub(r, me, s);
            case "utils":
                return path.equals("utils/validate_username") ? validateUsername(r, me) : notFound(path);
            case "search":
                return search(r, me);
            case "message":
                if (s.length == 1) {
                    return send(r, me);
                }
                return r.method.equals("DELETE") ? deleteMessage(me, id) : message(r, me, id);
            case "upload_chunks":
                return chunk(r, me);
            case "group":
                if (s.length == 1) {
                    return createGroup(r, me);
                }
                return s.length == 2 ? group(r, me, id) : groupAction(r, me, id, s[2]);
            default:
                return notFound(path);
        }
    }

    private static final class Request {
        final String method, path, base;
        final Form form;

        Request(String method, String path, Form form, String base) {
            this.method = method;
            this.path = path;
            this.form = form;
            this.base = base;
        }

        String get(String name) {
            return form.get(name);
        }
    }

    // ---- registration

    private JSONObject register(Request r) throws JSONException {
        String phone = phone(r.get("telephone"), r.get("cc"));
        if (!validPhone(phone)) {
            return fail(400, "Invalid telephone number");
        }
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        codes.put(phone, new String[] {code, r.get("state"), r.get("cc")});
        // The code is only written to the server log and no SMS goes out, so the tester reads it
        // from the log to complete registration at registration/code; the service this stands in
        // for texts the code to the phone.
        StubServer.log("SMS code for " + phone + ": " + code);
        return ok(new JSONObject());
    }

    private JSONObject verify(Request r) throws JSONException {
        String phone = phone(r.get("telephone"), null);
        String[] pending = codes.get(phone);
        String state = r.get("state");
        if (pending == null || !pending[0].equals(r.get("code"))
                || (pending[1] != null && state != null && !pending[1].equals(state))) {
            return fail(2007, "Wrong verification code");
        }
        codes.remove(phone);
        User u = byPhone(phone, true);
        if (u == null) {
            u = newUser(phone);
        }
        u.virtual = false;
        u.cc = pending[2];
        JSONObject oauth = new JSONObject();
        oauth.put("access_token", issueToken(u));
        oauth.put("refresh_token", UUID.randomUUID().toString().replace("-", ""));
        oauth.put("expires_in", 365L * 24 * 3600);
        return ok(user(u, u, r.base)).put("oauth_info", oauth);
    }

    User newUser(String phone) {
        User u = new User("u" + (++nextId));
        u.telephone = phone;
        users.put(u.id, u);
        return u;
    }

    String issueToken(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return token;
    }

    // ---- me

    private JSONObject me(Request r, User me) throws JSONException {
        if (!r.method.equals("PUT")) {
            return ok(user(me, me, r.base));
        }
        String username = r.get("username");
        if (username != null) {
            JSONObject problem = checkUsername(username, me);
            if (problem != null) {
                return problem;
            }
            me.username = username;
        }
        if (r.get("first_name") != null) {
            me.firstName = r.get("first_name");
        }
        if (r.get("last_name") != null) {
            me.lastName = r.get("last_name");
        }
        if (r.get("email_address") != null) {
            me.email = r.get("email_address");
        }
        byte[] picture = r.form.files.get("profile_pic");
        if (picture != null) {
            me.picture++;
            media.put(me.id + "_" + me.picture + ".jpg", new Media(picture, "image/jpeg"));
        }
        return ok(user(me, me, r.base));
    }

    private JSONObject checkUsername(String username, User me) throws JSONException {
        if (!username.matches("[A-Za-z0-9]{2,30}")) {
            return fail(400, "A username has 2 to 30 letters and digits");
        }
        User other = byUsername(username);
        return other != null && other != me ? fail(409, "The username is taken") : null;
    }

    private JSONObject validateUsername(Request r, User me) throws JSONException {
        String username = r.get("username") == null ? "" : r.get("username");
        JSONObject problem = checkUsername(username, me);
        return problem != null ? problem : ok(new JSONObject().put("username", username));
    }

    private JSONObject meSub(Request r, User me, String[] s) throws JSONException {
        String id = s.length > 2 ? s[2] : null;
        switch (s[1]) {
            case "messages": {
                JSONArray list = new JSONArray();
                for (String messageId : me.inbox) {
                    list.put(messageId);
                }
                // system messages are listed once
                for (JSONObject system : me.system) {
                    list.put(system);
                }
                me.system.clear();
                return ok(list);
            }
            case "groups": {
                JSONArray list = new JSONArray();
                for (Group g : groups.values()) {
                    if (!g.deleted && g.isMember(me)) {
                        list.put(group(g, me, r.base));
                    }
                }
                return ok(list);
            }
            case "blocked":
                if (r.method.equals("DELETE")) {
                    me.blocked.remove(id != null ? id : r.get("userid"));
                    return ok(new JSONObject());
                }
                if (r.get("userid") == null) {
                    return ok(users(me.blocked, me, r.base));
                }
                User blocked = users.get(r.get("userid"));
                if (blocked == null) {
                    return fail(404, "User not found");
                }
                if (blocked == me) {
                    return fail(400, "You can't block yourself");
                }
                me.blocked.add(blocked.id);
                return ok(user(blocked, me, r.base));
            case "subscriptions":
                if (r.method.equals("DELETE")) {
                    me.subscriptions.remove(id != null ? id : r.get("id"));
                    return ok(new JSONObject());
                }
                if (r.get("userid") == null) {
                    return ok(users(me.subscriptions, me, r.base));
                }
                User followed = users.get(r.get("userid"));
                if (followed == null) {
                    return fail(404, "User not found");
                }
                me.subscriptions.add(followed.id);
                return ok(new JSONObject());
            case "device_tokens":
                if (r.method.equals("DELETE")) {
                    me.deviceTokens.remove(id != null ? id : r.get("device_token"));
                    return ok(new JSONObject());
                }
                if (r.get("device_token") == null) {
                    return fail(400, "device_token is required");
                }
                me.deviceTokens.put(r.get("device_token"), r.get("device_token_provider"));
                return ok(new JSONObject());
            case "settings":
                if (r.get("locale") != null) {
                    me.settings.put("locale", r.get("locale"));
                }
                return ok(new JSONObject(me.settings));
            case "advertising_ids":
                if (r.get("advertising_id") == null) {
                    return fail(400, "advertising_id is required");
                }
                me.settings.put("advertising_id", r.get("advertising_id"));
                return ok(new JSONObject());
            case "notifications":
                try {
                    me.unread = Integer.parseInt(r.get("num_unread"));
                } catch (NumberFormatException e) {
                    return fail(400, "num_unread must be a number");
                }
                return ok(new JSONObject().put("num_unread", me.unread));
            default:
                return notFound(r.path);
        }
    }

    // ---- search

    private JSONObject search(Request r, User me) throws JSONException {
        User found = null;
        if (r.get("username") != null) {
            found = byUsername(r.get("username"));
        } else {
            Collection<String> keys = r.form.indexed("telephones").values();
            Set<String> numbers = new LinkedHashSet<>();
            for (String key : keys) {
                numbers.add(phone(key, me.cc));
            }
            for (User u : users.values()) {
                if (!u.virtual && !u.deleted && (numbers.contains(u.telephone) || keys.contains(hash(u.telephone)))) {
                    found = u;
                    break;
                }
            }
        }
        return found == null ? fail(404, "User not found") : ok(user(found, me, r.base));
    }

    /** The contact hash of a telephone: SHA-256 as lower-case hex of its UTF-8 bytes, applied shaRounds times. */
    String hash(String phone) {
        String value = phone;
        for (int i = 0; i < shaRounds; i++) {
            value = hex(digest("SHA-256", value.getBytes(StandardCharsets.UTF_8)));
        }
        return value;
    }

    // ---- messages

    private JSONObject message(Request r, User me, String id) throws JSONException {
        Message m = messages.get(id);
        if (m == null || (m.sender != me && !me.inbox.contains(id))) {
            return fail(404, "Message not found");
        }
        return ok(message(m, me, r.base));
    }

    private JSONObject deleteMessage(User me, String id) throws JSONException {
        boolean removed = me.inbox.remove(id);
        for (int i = me.system.size() - 1; i >= 0; i--) {
            if (id.equals(me.system.get(i).optString("id"))) {
                me.system.remove(i);
                removed = true;
            }
        }
        return removed ? ok(new JSONObject()) : fail(404, "Message not found");
    }

    private JSONObject send(Request r, User me) throws JSONException {
        String type = r.get("type");
        if (type == null || !type.matches("photo|video|text|videotext")) {
            return fail(400, "Unknown message type " + type);
        }
        Upload upload = uploads.get(r.get("file"));
        if (upload == null || upload.owner != me || upload.next < upload.total) {
            return fail(505, "The message's upload was not found");
        }
        if (upload.media == null) {
            boolean video = "mp4".equals(r.get("extension"));
            upload.media = upload.utid + (video ? ".mp4" : ".jpg");
            media.put(upload.media, new Media(upload.data.toByteArray(), video ? "video/mp4" : "image/jpeg"));
        }
        Message m = new Message("m" + (++nextId), type, r.get("text"), upload.media, me);
        String link = r.base + "/message/" + m.id;
        JSONObject payload = new JSONObject().put("id", m.id);
        String to = r.get("user_to_id");
        Map<Integer, String> numbers = r.form.indexed("user_to_number");
        if (to != null && to.trim().startsWith("{")) {
            JSONObject address = new JSONObject(to);
            switch (address.optString("to")) {
                case "group":
                    Group g = groups.get(address.optString("id"));
                    if (g == null || g.deleted || !g.isMember(me)) {
                        return fail(505, "You are not a member of this group");
                    }
                    m.group = g;
                    for (User u : g.members()) {
                        if (u != me && !u.blocked.contains(me.id)) {
                            deliver(m, u, link);
                        }
                    }
                    break;
                case "client":
                    payload.put("short_url", link);
                    break;
                case "bulk":
                    JSONArray errors = new JSONArray();
                    JSONArray recipients = address.optJSONArray("recipients");
                    for (int i = 0; recipients != null && i < recipients.length(); i++) {
                        bulkSend(m, me, recipients.getJSONObject(i), errors, link);
                    }
                    if (errors.length() > 0) {
                        me.system.add(new JSONObject().put("id", "s" + (++nextId)).put("message_type", "SYSTEM")
                                .put("body_type", "BULK_MESSAGE").put("body", new JSONObject().put("responses", errors))
                                .put("date", time(System.currentTimeMillis())));
                    }
                    break;
                default:
                    return fail(400, "Unknown recipient " + to);
            }
        } else if (to != null) {
            User u = users.get(to);
            if (u == null || u.deleted) {
                return fail(505, "The recipient was not found");
            }
            if (u.blocked.contains(me.id)) {
                return fail(508, "The recipient has blocked you");
            }
            deliver(m, u, link);
        } else if (!numbers.isEmpty()) {
            User u = byPhones(numbers.values(), me.cc);
            if (u != null && u.blocked.contains(me.id)) {
                return fail(508, "The recipient has blocked you");
            } else if (u != null) {
                deliver(m, u, link);
                payload.put("Recipient", user(u, me, r.base));
            } else if (!anyValid(numbers.values(), me.cc)) {
                return fail(2701, "Invalid telephone number");
            } else {
                payload.put("short_url", link);
            }
        } else {
            return fail(505, "The message has no recipient");
        }
        messages.put(m.id, m);
        return ok(payload);
    }

    private void bulkSend(Message m, User me, JSONObject recipient, JSONArray errors, String link) throws JSONException {
        User u;
        JSONObject who;
        if (recipient.has("id")) {
            u = users.get(recipient.getString("id"));
            who = new JSONObject().put("id", recipient.getString("id"));
            if (u == null || u.deleted) {
                errors.put(new JSONObject().put("recipient", who).put("error", new JSONObject().put("code", 404)));
                return;
            }
        } else if (recipient.has("phones")) {
            List<String> phones = new ArrayList<>();
            JSONArray list = recipient.getJSONArray("phones");
            for (int i = 0; i < list.length(); i++) {
                phones.add(list.getString(i));
            }
            u = byPhones(phones, me.cc);
            who = new JSONObject().put("name", recipient.optString("name"));
            if (u == null) {
                if (anyValid(phones, me.cc)) {
                    // An unregistered number gets no SMS here either; the link is only logged,
                    // where the service this stands in for sends it by text.
                    StubServer.log("SMS to " + phone(phones.get(0), me.cc) + ": " + link);
                } else {
                    errors.put(new JSONObject().put("recipient", who).put("error", new JSONObject().put("code", 2701)));
                }
                return;
            }
        } else {
            // a recipient without id or phones cannot be reached
            return;
        }
        if (u.blocked.contains(me.id)) {
            errors.put(new JSONObject().put("recipient", who).put("error", new JSONObject().put("code", 508)));
        } else if (u != me) {
            deliver(m, u, link);
        }
    }

    private void deliver(Message m, User u, String link) {
        if (u.virtual) {
            // Virtual users get no real SMS; the link is only logged, where the service this
            // stands in for texts it to the phone.
            StubServer.log("SMS to " + u.telephone + ": " + link);
        }
        if (!u.inbox.contains(m.id)) {
            u.inbox.add(m.id);
        }
    }

    // ---- chunked uploads

    private JSONObject chunk(Request r, User me) throws JSONException {
        int num, total;
        try {
            num = Integer.parseInt(r.get("num"));
            total = Integer.parseInt(r.get("total"));
        } catch (NumberFormatException e) {
            return uploadStatus(null, 0, 2);
        }
        String utid = r.get("utid");
        Upload upload;
        if (utid == null) {
            String to = r.get("user_to_id");
            User recipient = to == null ? null : users.get(to);
            if (to != null && (recipient == null || recipient.deleted || recipient.blocked.contains(me.id))) {
                return fail(2600, "The recipient does not take messages from you");
            }
            upload = new Upload("up" + UUID.randomUUID().toString().replace("-", ""), me, total);
        } else {
            upload = uploads.get(utid);
            if (upload == null || upload.owner != me || upload.validity() == 0) {
                return uploadStatus(null, total, 4);
            }
        }
        byte[] data = r.form.files.get("data");
        if (data == null || total < 1 || num < 0 || num >= total || total != upload.total || (utid == null && num != 0)) {
            return uploadStatus(upload, total, 2);
        }
        String md5 = r.get("md5");
        if (md5 == null || !md5.equalsIgnoreCase(hex(digest("MD5", data)))) {
            return uploadStatus(upload, total, 3);
        }
        if (num < upload.next) {
            // a chunk sent again after its reply was lost
            return uploadStatus(upload, total, upload.next == upload.total ? 1 : 0);
        }
        if (num > upload.next) {
            return uploadStatus(upload, total, 3);
        }
        upload.data.write(data, 0, data.length);
        upload.next++;
        uploads.put(upload.utid, upload);
        return uploadStatus(upload, total, upload.next == upload.total ? 1 : 0);
    }

    private static JSONObject uploadStatus(Upload upload, int total, int status) throws JSONException {
        boolean known = upload != null && upload.next > 0;
        return ok(new JSONObject().put("utid", known ? upload.utid : "").put("total", total)
                .put("validity", known ? upload.validity() : 0).put("status", status));
    }

    // ---- groups

    private JSONObject createGroup(Request r, User me) throws JSONException {
        String name = r.get("name");
        if (name == null || name.trim().isEmpty()) {
            return fail(400, "A group needs a name");
        }
        List<TreeSet<Integer>> rejected = new ArrayList<>();
        Set<User> members = members(r, me, rejected);
        if (members == null) {
            return rejection(rejected);
        }
        Group g = new Group("g" + (++nextId), me);
        g.name = name;
        for (User u : members) {
            g.participants.put(u, System.currentTimeMillis());
        }
        setThumb(r, g);
        groups.put(g.id, g);
        JSONObject body = groupRef(g);
        for (User u : g.participants.keySet()) {
            system(u, "GROUP_ADDED", body);
        }
        return ok(group(g, me, r.base));
    }

    private JSONObject group(Request r, User me, String id) throws JSONException {
        Group g = groups.get(id);
        if (g == null || (g.deleted && !r.method.equals("GET") && !r.method.equals("POST"))) {
            return fail(404, "Group not found");
        }
        if (r.method.equals("DELETE")) {
            if (g.owner != me) {
                return fail(403, "Only the owner can delete the group");
            }
            g.deleted = true;
            for (User u : g.participants.keySet()) {
                system(u, "GROUP_DELETED", groupRef(g));
            }
            return ok(new JSONObject());
        }
        if (r.method.equals("PUT")) {
            if (g.owner != me) {
                return fail(403, "Only the owner can change the group");
            }
            String name = r.get("name");
            if (name != null && name.trim().isEmpty()) {
                return fail(400, "A group needs a name");
            }
            if (name != null) {
                g.name = name;
            }
            setThumb(r, g);
            g.updatedAt = System.currentTimeMillis();
            for (User u : g.participants.keySet()) {
                system(u, "GROUP_METADATA_UPDATED", groupRef(g));
            }
        }
        return ok(group(g, me, r.base));
    }

    private JSONObject groupAction(Request r, User me, String id, String action) throws JSONException {
        Group g = groups.get(id);
        if (g == null || g.deleted || !g.isMember(me)) {
            return fail(404, "Group not found");
        }
        switch (action) {
            case "mute":
                double hours;
                try {
                    hours = Double.parseDouble(r.get("time"));
                } catch (RuntimeException e) {
                    return fail(400, "time must be a number of hours");
                }
                long until = System.currentTimeMillis() + (long) (hours * 3600000L);
                g.mutedUntil.put(me, until);
                return ok(new JSONObject().put("muted_until", time(until)));
            case "unmute":
                g.mutedUntil.remove(me);
                return ok(new JSONObject());
            case "leave":
                if (g.owner == me) {
                    return fail(403, "The owner can't leave the group; delete it instead");
                }
                g.participants.remove(me);
                g.mutedUntil.remove(me);
                JSONObject body = groupRef(g).put("participant", participant(me, r.base));
                for (User u : g.members()) {
                    system(u, "GROUP_LEFT", body);
                }
                return ok(new JSONObject());
            case "participants":
                return participants(r, me, g);
            default:
                return notFound(r.path);
        }
    }

    private JSONObject participants(Request r, User me, Group g) throws JSONException {
        if (g.owner != me) {
            return fail(403, "Only the owner can change the participants");
        }
        List<TreeSet<Integer>> rejected = new ArrayList<>();
        Set<User> members = members(r, me, rejected);
        if (members == null) {
            return rejection(rejected);
        }
        Set<User> before = new LinkedHashSet<>(g.participants.keySet());
        JSONArray added = new JSONArray(), deleted = new JSONArray();
        for (User u : before) {
            if (!members.contains(u)) {
                g.participants.remove(u);
                g.mutedUntil.remove(u);
                deleted.put(participant(u, r.base));
            }
        }
        for (User u : members) {
            if (!before.contains(u)) {
                g.participants.put(u, System.currentTimeMillis());
                added.put(participant(u, r.base));
            }
        }
        g.updatedAt = System.currentTimeMillis();
        JSONObject body = groupRef(g).put("added", added).put("deleted", deleted);
        Set<User> told = new LinkedHashSet<>(before);
        told.addAll(members);
        if (added.length() + deleted.length() > 0) {
            for (User u : told) {
                system(u, "GROUP_PARTICIPANTS_UPDATED", body);
            }
        }
        return ok(group(g, me, r.base));
    }

    /**
     * The users named by ids[i] and phones[i][name] / phones[i][phones][j], or null when some are
     * rejected: rejected[0] phone and rejected[1] id indexes of users who blocked me, rejected[2]
     * phone indexes without a valid number. A phone entry of no user becomes a virtual user.
     */
    private Set<User> members(Request r, User me, List<TreeSet<Integer>> rejected) {
        for (int i = 0; i < 3; i++) {
            rejected.add(new TreeSet<Integer>());
        }
        Set<User> result = new LinkedHashSet<>();
        for (Map.Entry<Integer, String> e : r.form.indexed("ids").entrySet()) {
            User u = users.get(e.getValue());
            if (u == null || u.deleted) {
                StubServer.log("no user " + e.getValue() + "; left out of the group");
            } else if (u.blocked.contains(me.id)) {
                rejected.get(1).add(e.getKey());
            } else if (u != me) {
                result.add(u);
            }
        }
        Map<String, String> newcomers = new LinkedHashMap<>();
        for (int i : r.form.indexes("phones")) {
            List<String> phones = new ArrayList<>(r.form.indexed("phones[" + i + "][phones]").values());
            User u = byPhones(phones, me.cc);
            if (u != null && u.blocked.contains(me.id)) {
                rejected.get(0).add(i);
            } else if (u != null && u != me) {
                result.add(u);
            } else if (u == null && !anyValid(phones, me.cc)) {
                rejected.get(2).add(i);
            }
            for (String p : phones) {
                if (u == null && validPhone(phone(p, me.cc))) {
                    newcomers.put(phone(p, me.cc), r.get("phones[" + i + "][name]"));
                    break;
                }
            }
        }
        if (!rejected.get(0).isEmpty() || !rejected.get(1).isEmpty() || !rejected.get(2).isEmpty()) {
            return null;
        }
        for (Map.Entry<String, String> e : newcomers.entrySet()) {
            User u = newUser(e.getKey());
            u.virtual = true;
            u.virtualName = e.getValue();
            result.add(u);
            // The invitation to a new virtual member is only logged, not sent as an SMS as the
            // service this stands in for does.
            StubServer.log("SMS to " + u.telephone + ": " + (me.username == null ? me.telephone : me.username)
                    + " added you to a group on Mirage");
        }
        return result;
    }

    private static JSONObject rejection(List<TreeSet<Integer>> rejected) throws JSONException {
        JSONArray details = new JSONArray();
        if (!rejected.get(0).isEmpty() || !rejected.get(1).isEmpty()) {
            details.put(new JSONObject().put("code", 505).put("phones", indexes(rejected.get(0))).put("ids", indexes(rejected.get(1))));
        }
        if (!rejected.get(2).isEmpty()) {
            details.put(new JSONObject().put("code", 2700).put("phones", indexes(rejected.get(2))).put("ids", JSONObject.NULL));
        }
        JSONObject reply = fail(2999, "Some participants can't be added");
        reply.getJSONObject("payload").put("details", details);
        return reply;
    }

    private static Object indexes(Set<Integer> set) throws JSONException {
        return set.isEmpty() ? JSONObject.NULL : new JSONObject().put("indexes", new JSONArray(set));
    }

    private void setThumb(Request r, Group g) {
        byte[] thumb = r.form.files.get("thumb");
        if (thumb != null) {
            g.thumb = g.id + "_" + (++nextId) + ".jpg";
            media.put(g.thumb, new Media(thumb, "image/jpeg"));
        }
    }

    private void system(User u, String type, JSONObject body) throws JSONException {
        if (!u.virtual) {
            u.system.add(new JSONObject().put("id", "s" + (++nextId)).put("message_type", "SYSTEM").put("body_type", type)
                    .put("body", new JSONObject(body.toString())).put("created_at", time(System.currentTimeMillis())));
        }
    }

    private static JSONObject groupRef(Group g) throws JSONException {
        return new JSONObject().put("group", new JSONObject().put("id", g.id).put("name", g.name));
    }

    // ---- JSON shapes

    static JSONObject ok(Object payload) throws JSONException {
        JSONObject o = new JSONObject().put("success", true);
        if (payload instanceof JSONArray) {
            o.put("numResults", ((JSONArray) payload).length());
        }
        return o.put("payload", payload);
    }

    static JSONObject fail(int code, String info) throws JSONException {
        return new JSONObject().put("success", false).put("payload", new JSONObject().put("code", code).put("userInfo", info));
    }

    private static JSONObject notFound(String path) throws JSONException {
        return fail(404, "No such endpoint: " + path);
    }

    /** A user as the viewer sees it (is_blocked: the viewer blocked it). */
    JSONObject user(User u, User viewer, String base) throws JSONException {
        JSONObject o = participant(u, base);
        o.put("telephone", u.telephone);
        o.put("first_name", u.firstName).put("last_name", u.lastName).put("email_address", u.email);
        o.put("is_blocked", viewer != null && viewer.blocked.contains(u.id));
        o.put("is_verified", u.verified).put("is_deleted", u.deleted);
        return o.put("created_at", time(u.createdAt));
    }

    /** The fields of a group participant entry in system messages. */
    private JSONObject participant(User u, String base) throws JSONException {
        JSONObject o = new JSONObject().put("id", u.id).put("username", u.username).put("is_virtual", u.virtual);
        if (u.virtual) {
            o.put("virtual_username", u.virtualName);
        }
        if (u.picture > 0) {
            o.put("thumbnails", new JSONObject().put("prefix", base + "/media/" + u.id + "_")
                    .put("sizes", new JSONArray().put(String.valueOf(u.picture))).put("ext", "jpg"));
        }
        return o;
    }

    private JSONArray users(Collection<String> ids, User viewer, String base) throws JSONException {
        JSONArray list = new JSONArray();
        for (String id : ids) {
            if (users.containsKey(id)) {
                list.put(user(users.get(id), viewer, base));
            }
        }
        return list;
    }

    JSONObject group(Group g, User viewer, String base) throws JSONException {
        JSONObject o = new JSONObject().put("id", g.id).put("name", g.name)
                .put("thumb_file", g.thumb == null ? "" : base + "/media/" + g.thumb)
                .put("is_deleted", g.deleted).put("created_at", time(g.createdAt)).put("updated_at", time(g.updatedAt))
                .put("owner", user(g.owner, viewer, base));
        JSONArray list = new JSONArray();
        for (Map.Entry<User, Long> e : g.participants.entrySet()) {
            list.put(user(e.getKey(), viewer, base).put("created_at", time(e.getValue())).put("join_at", time(e.getValue())));
        }
        return o.put("participants", list);
    }

    JSONObject message(Message m, User viewer, String base) throws JSONException {
        JSONObject o = new JSONObject().put("id", m.id).put("type", m.type).put("Sender", user(m.sender, viewer, base))
                .put("text", m.text).put("created_at", time(m.createdAt));
        boolean video = m.media.endsWith(".mp4");
        o.put("assets", new JSONObject().put(video ? "video" : "image", base + "/media/" + m.media));
        if (m.group != null) {
            o.put("group", group(m.group, viewer, base));
        }
        return o;
    }

    static String time(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    // ---- lookups

    private User byUsername(String username) {
        for (User u : users.values()) {
            if (!u.deleted && !u.virtual && username.equalsIgnoreCase(u.username)) {
                return u;
            }
        }
        return null;
    }

    User byPhone(String phone, boolean virtualToo) {
        for (User u : users.values()) {
            if (!u.deleted && (virtualToo || !u.virtual) && phone.equals(u.telephone)) {
                return u;
            }
        }
        return null;
    }

    private User byPhones(Collection<String> phones, String cc) {
        for (String p : phones) {
            User u = byPhone(phone(p, cc), true);
            if (u != null) {
                return u;
            }
        }
        return null;
    }

    /** The number without formatting; "00" becomes '+', and a national number gets the country code (its leading 0 dropped). */
    static String phone(String raw, String cc) {
        if (raw == null) {
            return "";
        }
        String p = raw.replaceAll("[\\s\\-.()]", "");
        if (p.startsWith("00")) {
            p = "+" + p.substring(2);
        }
        if (!p.startsWith("+") && cc != null && !cc.isEmpty()) {
            p = "+" + cc + (p.startsWith("0") ? p.substring(1) : p);
        }
        return p;
    }

    static boolean validPhone(String phone) {
        return phone.matches("\\+?[0-9]{7,15}");
    }

    private static boolean anyValid(Collection<String> phones, String cc) {
        for (String p : phones) {
            if (validPhone(phone(p, cc))) {
                return true;
            }
        }
        return false;
    }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
