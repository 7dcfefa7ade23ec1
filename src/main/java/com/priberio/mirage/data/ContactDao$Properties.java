package com.priberio.mirage.data;

/**
 * Column list for CONTACT. Each first argument equals the column's 0-based position in
 * ContactDao's CREATE TABLE and the index ContactDao.b reads, from 0 to 21; reordering columns
 * means updating both.
 */
public class ContactDao$Properties {
    /**
     * Only this entry passes true, and it is the one naming _id.
     */
    public static final a.a.a.f idProperty = new a.a.a.f(0, Long.class, "id", true, "_id");
    public static final a.a.a.f mirageIdProperty = new a.a.a.f(1, String.class, "mirageId", false, "MIRAGE_ID");
    public static final a.a.a.f telephoneProperty = new a.a.a.f(2, String.class, "telephone", false, "TELEPHONE");
    public static final a.a.a.f usernameProperty = new a.a.a.f(3, String.class, "username", false, "USERNAME");
    public static final a.a.a.f firstNameProperty = new a.a.a.f(4, String.class, "firstName", false, "FIRST_NAME");
    public static final a.a.a.f lastNameProperty = new a.a.a.f(5, String.class, "lastName", false, "LAST_NAME");
    public static final a.a.a.f thumbnailProperty = new a.a.a.f(6, String.class, "thumbnail", false, "THUMBNAIL");
    public static final a.a.a.f emailProperty = new a.a.a.f(7, String.class, "email", false, "EMAIL");
    /**
     * Entries typed boolean are kept in INTEGER NOT NULL columns as 1 or 0.
     */
    public static final a.a.a.f blockedProperty = new a.a.a.f(8, boolean.class, "blocked", false, "BLOCKED");
    public static final a.a.a.f verifiedProperty = new a.a.a.f(9, boolean.class, "verified", false, "VERIFIED");
    public static final a.a.a.f deletedProperty = new a.a.a.f(10, boolean.class, "deleted", false, "DELETED");
    /**
     * PHONE_BOOK_ID is nullable; ContactDao.b builds a PhoneBookContact when it is non-empty and
     * no earlier id check matched.
     */
    public static final a.a.a.f phoneBookIdProperty = new a.a.a.f(11, String.class, "phoneBookId", false, "PHONE_BOOK_ID");
    public static final a.a.a.f phoneBookVersionProperty = new a.a.a.f(12, int.class, "phoneBookVersion", false, "PHONE_BOOK_VERSION");
    public static final a.a.a.f phoneBookNameVersionProperty = new a.a.a.f(13, int.class, "phoneBookNameVersion", false, "PHONE_BOOK_NAME_VERSION");
    public static final a.a.a.f phoneBookPhotoVersionProperty = new a.a.a.f(14, int.class, "phoneBookPhotoVersion", false, "PHONE_BOOK_PHOTO_VERSION");
    public static final a.a.a.f createdProperty = new a.a.a.f(15, long.class, "created", false, "CREATED");
    public static final a.a.a.f modifiedProperty = new a.a.a.f(16, long.class, "modified", false, "MODIFIED");
    public static final a.a.a.f interactedProperty = new a.a.a.f(17, long.class, "interacted", false, "INTERACTED");
    public static final a.a.a.f followersProperty = new a.a.a.f(18, int.class, "followers", false, "FOLLOWERS");
    public static final a.a.a.f virtualProperty = new a.a.a.f(19, boolean.class, "virtual", false, "VIRTUAL");
    public static final a.a.a.f virtualNameProperty = new a.a.a.f(20, String.class, "virtualName", false, "VIRTUAL_NAME");
    public static final a.a.a.f strangerProperty = new a.a.a.f(21, boolean.class, "stranger", false, "STRANGER");
}
