package com.priberio.mirage.data;

/**
 * Properties of entity {@link Group}.<br/> Can be used for QueryBuilder and for referencing column names.
 */
public class GroupDao$Properties {
    /**
     * Each first argument equals the column's 0-based position in GroupDao's CREATE TABLE and the
     * cursor index GroupDao.b reads; keep them in step.
     */
    public static final a.a.a.f idProperty = new a.a.a.f(0, Long.class, "id", true, "_id");
    public static final a.a.a.f mirageIdProperty = new a.a.a.f(1, String.class, "mirageId", false, "MIRAGE_ID");
    public static final a.a.a.f nameProperty = new a.a.a.f(2, String.class, "name", false, "NAME");
    public static final a.a.a.f thumbnailProperty = new a.a.a.f(3, String.class, "thumbnail", false, "THUMBNAIL");
    /**
     * Boolean entries are stored as INTEGER 1 or 0.
     */
    public static final a.a.a.f blockedProperty = new a.a.a.f(4, boolean.class, "blocked", false, "BLOCKED");
    public static final a.a.a.f verifiedProperty = new a.a.a.f(5, boolean.class, "verified", false, "VERIFIED");
    public static final a.a.a.f deletedProperty = new a.a.a.f(6, boolean.class, "deleted", false, "DELETED");
    public static final a.a.a.f createdProperty = new a.a.a.f(7, long.class, "created", false, "CREATED");
    public static final a.a.a.f modifiedProperty = new a.a.a.f(8, long.class, "modified", false, "MODIFIED");
    public static final a.a.a.f interactedProperty = new a.a.a.f(9, long.class, "interacted", false, "INTERACTED");
    /**
     * MUTE_UNTIL is the column GroupDao binds from getCacheExpiry.
     */
    public static final a.a.a.f muteUntilProperty = new a.a.a.f(10, long.class, "muteUntil", false, "MUTE_UNTIL");
    public static final a.a.a.f ownerIdProperty = new a.a.a.f(11, long.class, "ownerId", false, "OWNER_ID");
}
