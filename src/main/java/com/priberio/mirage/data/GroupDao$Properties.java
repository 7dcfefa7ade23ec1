package com.priberio.mirage.data;

import de.greenrobot.dao.Property;

/**
 * Properties of entity {@link Group}.<br/> Can be used for QueryBuilder and for referencing column names.
 */
public class GroupDao$Properties {
    /**
     * Each first argument equals the column's 0-based position in GroupDao's CREATE TABLE and the
     * cursor index GroupDao.readEntity reads; keep them in step.
     */
    public static final Property idProperty = new Property(0, Long.class, "id", true, "_id");
    public static final Property mirageIdProperty = new Property(1, String.class, "mirageId", false, "MIRAGE_ID");
    public static final Property nameProperty = new Property(2, String.class, "name", false, "NAME");
    public static final Property thumbnailProperty = new Property(3, String.class, "thumbnail", false, "THUMBNAIL");
    /**
     * Boolean entries are stored as INTEGER 1 or 0.
     */
    public static final Property blockedProperty = new Property(4, boolean.class, "blocked", false, "BLOCKED");
    public static final Property verifiedProperty = new Property(5, boolean.class, "verified", false, "VERIFIED");
    public static final Property deletedProperty = new Property(6, boolean.class, "deleted", false, "DELETED");
    public static final Property createdProperty = new Property(7, long.class, "created", false, "CREATED");
    public static final Property modifiedProperty = new Property(8, long.class, "modified", false, "MODIFIED");
    public static final Property interactedProperty = new Property(9, long.class, "interacted", false, "INTERACTED");
    /**
     * MUTE_UNTIL is the column GroupDao binds from getCacheExpiry.
     */
    public static final Property muteUntilProperty = new Property(10, long.class, "muteUntil", false, "MUTE_UNTIL");
    public static final Property ownerIdProperty = new Property(11, long.class, "ownerId", false, "OWNER_ID");
}
