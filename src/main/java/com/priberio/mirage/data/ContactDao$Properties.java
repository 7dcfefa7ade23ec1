/*
 * Describes each CONTACT column to greenDAO as a Property: ordinal, Java type, entity property
 * name, primary-key flag and column name, for use in query conditions and column references.
 */
package com.priberio.mirage.data;

import de.greenrobot.dao.Property;

/**
 * Column list for CONTACT. Each first argument equals the column's 0-based position in
 * ContactDao's CREATE TABLE and the index ContactDao.readEntity reads, from 0 to 21; reordering
 * columns means updating both.
 */
public class ContactDao$Properties {
    /**
     * The only primary key. Its Long type lets an unsaved contact carry null, and SQLite then
     * assigns the row id on insert.
     */
    public static final Property idProperty = new Property(0, Long.class, "id", true, "_id");
    /**
     * readEntity reads this column to choose between TeamMirageContact, SendToAllContact and the
     * other contact types.
     */
    public static final Property mirageIdProperty = new Property(1, String.class, "mirageId", false, "MIRAGE_ID");
    public static final Property telephoneProperty = new Property(2, String.class, "telephone", false, "TELEPHONE");
    public static final Property usernameProperty = new Property(3, String.class, "username", false, "USERNAME");
    public static final Property firstNameProperty = new Property(4, String.class, "firstName", false, "FIRST_NAME");
    public static final Property lastNameProperty = new Property(5, String.class, "lastName", false, "LAST_NAME");
    public static final Property thumbnailProperty = new Property(6, String.class, "thumbnail", false, "THUMBNAIL");
    public static final Property emailProperty = new Property(7, String.class, "email", false, "EMAIL");
    /**
     * Boolean properties are stored as INTEGER 0 or 1, and any non-zero value reads back as true.
     */
    public static final Property blockedProperty = new Property(8, boolean.class, "blocked", false, "BLOCKED");
    public static final Property verifiedProperty = new Property(9, boolean.class, "verified", false, "VERIFIED");
    public static final Property deletedProperty = new Property(10, boolean.class, "deleted", false, "DELETED");
    /**
     * PHONE_BOOK_ID is nullable; ContactDao.readEntity builds a PhoneBookContact when it is non-empty
     * and no earlier id check matched.
     */
    public static final Property phoneBookIdProperty = new Property(11, String.class, "phoneBookId", false, "PHONE_BOOK_ID");
    /**
     * Primitive int and long properties map to NOT NULL columns, so every row carries a value for
     * them.
     */
    public static final Property phoneBookVersionProperty = new Property(12, int.class, "phoneBookVersion", false, "PHONE_BOOK_VERSION");
    public static final Property phoneBookNameVersionProperty = new Property(13, int.class, "phoneBookNameVersion", false, "PHONE_BOOK_NAME_VERSION");
    public static final Property phoneBookPhotoVersionProperty = new Property(14, int.class, "phoneBookPhotoVersion", false, "PHONE_BOOK_PHOTO_VERSION");
    /**
     * The long columns are bound with bindLong and read with getLong at the same positions.
     */
    public static final Property createdProperty = new Property(15, long.class, "created", false, "CREATED");
    public static final Property modifiedProperty = new Property(16, long.class, "modified", false, "MODIFIED");
    public static final Property interactedProperty = new Property(17, long.class, "interacted", false, "INTERACTED");
    public static final Property followersProperty = new Property(18, int.class, "followers", false, "FOLLOWERS");
    public static final Property virtualProperty = new Property(19, boolean.class, "virtual", false, "VIRTUAL");
    /**
     * VIRTUAL_NAME is nullable text and is left unbound when its value is null.
     */
    public static final Property virtualNameProperty = new Property(20, String.class, "virtualName", false, "VIRTUAL_NAME");
    public static final Property strangerProperty = new Property(21, boolean.class, "stranger", false, "STRANGER");
}
