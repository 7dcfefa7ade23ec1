/*
 * Maps Contact2 objects to rows of the CONTACT table for greenDAO. createTable and dropTable
 * manage the schema, bindValues writes an entity's fields into the insert or update statement by
 * position, and readEntity rebuilds an object from a cursor row. readEntity first picks a subclass
 * from the id, mirage id and phone book id, then fills every column into it. Bind positions 1 to
 * 22 and read indexes 0 to 21 must therefore follow the column order of ContactDao$Properties.
 */
package com.priberio.mirage.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;

import com.priberio.mirage.contacts.PhoneBookContact;
import com.priberio.mirage.contacts.TeamMirageContact;
import com.priberio.mirage.contacts.vip.SendToAllContact;

public class ContactDao extends AbstractDao {
    public static final String TABLENAME = "CONTACT";

    public ContactDao(DaoConfig aDaoConfig, DaoSession master) {
        super(aDaoConfig, master);
    }

    /**
     * Creates twenty-two columns. NOT NULL columns must be bound on every insert, while nullable
     * text columns may be left unbound.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(new StringBuilder("CREATE TABLE ").append("").append("'CONTACT' (").append("'_id' INTEGER PRIMARY KEY ,")
                .append("'MIRAGE_ID' TEXT NOT NULL ,")
                .append("'TELEPHONE' TEXT NOT NULL ,")
                .append("'USERNAME' TEXT NOT NULL ,")
                .append("'FIRST_NAME' TEXT,")
                .append("'LAST_NAME' TEXT,")
                .append("'THUMBNAIL' TEXT,")
                .append("'EMAIL' TEXT,")
                .append("'BLOCKED' INTEGER NOT NULL ,")
                .append("'VERIFIED' INTEGER NOT NULL ,")
                .append("'DELETED' INTEGER NOT NULL ,")
                .append("'PHONE_BOOK_ID' TEXT,")
                .append("'PHONE_BOOK_VERSION' INTEGER NOT NULL ,")
                .append("'PHONE_BOOK_NAME_VERSION' INTEGER NOT NULL ,")
                .append("'PHONE_BOOK_PHOTO_VERSION' INTEGER NOT NULL ,")
                .append("'CREATED' INTEGER NOT NULL ,")
                .append("'MODIFIED' INTEGER NOT NULL ,")
                .append("'INTERACTED' INTEGER NOT NULL ,")
                .append("'FOLLOWERS' INTEGER NOT NULL ,")
                .append("'VIRTUAL' INTEGER NOT NULL ,")
                .append("'VIRTUAL_NAME' TEXT,")
                .append("'STRANGER' INTEGER NOT NULL );")
                .toString());
    }
    
    public static void dropTable(SQLiteDatabase db) {
        // IF EXISTS makes dropping a missing table a no-op instead of an error.
        db.execSQL("DROP TABLE IF EXISTS 'CONTACT'");
    }
    
    @Override
    protected final void bindValues(SQLiteStatement stmt, Object o) {
        Contact2 entity = (Contact2) o;
        // Clears values from a reused statement, so a nullable parameter skipped below is NULL
        // rather than the previous row's value.
        stmt.clearBindings();
        
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, so the INTEGER PRIMARY KEY gets a new row id from
        // SQLite.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Android's bindString rejects null, so these three values must be non-null, matching
        // their NOT NULL columns.
        stmt.bindString(2, entity.getPath());
        stmt.bindString(3, entity.getPath2());
        stmt.bindString(4, entity.getUrl2());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        String caption = entity.getCaption();
        if (caption != null) {
            stmt.bindString(6, caption);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(7, url);
        }
 
        String alias = entity.getAlias();
        if (alias != null) {
            stmt.bindString(8, alias);
        }
        // Booleans are written as 1 or 0 for the INTEGER columns.
        stmt.bindLong(9, entity.isFavorite2() ? 1L: 0L);
        stmt.bindLong(10, entity.isHidden2() ? 1L: 0L);
        stmt.bindLong(11, entity.isDeleted() ? 1L: 0L);
 
        String contactId = entity.getContactId();
        if (contactId != null) {
            stmt.bindString(12, contactId);
        }
        stmt.bindLong(13, entity.getRating());
        stmt.bindLong(14, entity.getTotalCount());
        stmt.bindLong(15, entity.getStatus());
        stmt.bindLong(16, entity.getLastSeen());
        stmt.bindLong(17, entity.getLastUpdated());
        stmt.bindLong(18, entity.getSavedAt());
        stmt.bindLong(19, entity.getSortOrder());
        stmt.bindLong(20, entity.isFriend() ? 1L: 0L);
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(21, description);
        }
        stmt.bindLong(22, entity.isPending2() ? 1L: 0L);
    }
    
    @Override
    public final Object readKey(Cursor cursor, int offset) {
        return cursor.isNull(0) ? null : Long.valueOf(cursor.getLong(0));
    }    
    
    /** @inheritdoc */
    @Override
    public final Object readEntity(Cursor cursor, int offset) {
        Contact2 contact;
        
        // A row whose id is 1 becomes a plain Contact2, whatever its mirage id.
        if (cursor.getLong(ContactDao$Properties.idProperty.ordinal + 0) == 1L) {
            contact = new Contact2();
        } else {
            String mirageId = cursor.getString(ContactDao$Properties.mirageIdProperty.ordinal + 0);
            String phoneBookId = cursor.isNull(ContactDao$Properties.phoneBookIdProperty.ordinal + 0) ? null : cursor.getString(ContactDao$Properties.phoneBookIdProperty.ordinal + 0);
            
            // Checks run in order and the first match wins, so a team user with a phone book id
            // still becomes a TeamMirageContact.
            if (TeamMirageContact.isTeamUser(mirageId)) {
                contact = new TeamMirageContact();
            } else if (SendToAllContact.isSendToAll(mirageId)) {
                contact = new SendToAllContact();
            } else if (!TextUtils.isEmpty(phoneBookId)) {
                contact = new PhoneBookContact();
            } else {
                contact = new Contact2();
            }
        }
        
        // Every column is then copied into the chosen object, replacing any values a subclass
        // constructor set, such as those of SendToAllContact.
        contact.setId(cursor.isNull(0) ? null : Long.valueOf(cursor.getLong(0)));
        contact.setMirageId(cursor.getString(1));
        contact.setPrimaryNumber(cursor.getString(2));
        contact.setNickname(cursor.getString(3));
        contact.setThumbnailPath(cursor.isNull(4) ? null : cursor.getString(4));
        contact.setPath(cursor.isNull(5) ? null : cursor.getString(5));
        contact.setPhotoUrl(cursor.isNull(6) ? null : cursor.getString(6));
        contact.setAlias(cursor.isNull(7) ? null : cursor.getString(7));
        // Non-zero means true for the boolean columns.
        contact.setHidden(cursor.getShort(8) != 0);
        contact.setHidden2(cursor.getShort(9) != 0);
        contact.setPinned(cursor.getShort(10) != 0);
        contact.setSortName(cursor.isNull(11) ? null : cursor.getString(11));
        contact.setRating(cursor.getInt(12));
        contact.setTotalCount(cursor.getInt(13));
        contact.setStatus(cursor.getInt(14));
        contact.setLastSeen(cursor.getLong(15));
        contact.setLastUpdated(cursor.getLong(16));
        contact.setSavedAt(cursor.getLong(17));
        contact.setSortOrder(cursor.getInt(18));
        contact.setFriend(cursor.getShort(19) != 0);
        contact.setUserName(cursor.isNull(20) ? null : cursor.getString(20));
        contact.setPending(cursor.getShort(21) == 0 ? false : true);
        
        return contact;
    }    

    @Override
    protected final void readEntity(Cursor cursor, Object entity, int offset) {
        // Refreshing an existing object from a cursor is not supported and always throws.
        throw new UnsupportedOperationException("The generated DAOs read rows into new entities only");
    }

     /** @inheritdoc */
    @Override
    public final Object getKey(Object o) {
        Contact2 entity = (Contact2) o;
        // Returns null for a null entity or one not yet inserted.
        return entity != null ? entity.getId(): null;
    }
    
    /** @inheritdoc */
    @Override
    protected final Object updateKeyAfterInsert(Object o, long rowId) {
        ((Contact2) o).setId(Long.valueOf(rowId));
        
        // Returns the row id boxed as the new key.
        return rowId;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update calls on stored contacts.
        return true;
    }
}
