/*
 * Maps Group objects to rows of the GROUPS table for greenDAO. It binds fields by position on
 * write and builds a new Group through its twelve-argument constructor on read. Bind positions 1
 * to 12 and cursor indexes 0 to 11 follow the column order in createTable and GroupDao$Properties.
 * Groups passed to attachEntity receive this DAO's session.
 */
package com.priberio.mirage.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;

public class GroupDao extends AbstractDao {
    public static final String TABLENAME = "GROUPS";

    /**
     * Kept so that attachEntity can pass it to each Group.
     */
    private DaoSession daoSession;

    public GroupDao(DaoConfig aDaoConfig, DaoSession daoSession) {
        super(aDaoConfig, daoSession);
        this.daoSession = daoSession;        
    }

    public static void createTable(SQLiteDatabase db) {
        // The table is named GROUPS. Among the text columns only MIRAGE_ID and NAME are NOT NULL,
        // so THUMBNAIL may be null.
        StringBuilder createSql = new StringBuilder("CREATE TABLE ").append("");
        
        createSql.append("'GROUPS' (")
                .append("'_id' INTEGER PRIMARY KEY ,")
                .append("'MIRAGE_ID' TEXT NOT NULL ,")
                .append("'NAME' TEXT NOT NULL ,")
                .append("'THUMBNAIL' TEXT,")
                .append("'BLOCKED' INTEGER NOT NULL ,")
                .append("'VERIFIED' INTEGER NOT NULL ,")
                .append("'DELETED' INTEGER NOT NULL ,")
                .append("'CREATED' INTEGER NOT NULL ,")
                .append("'MODIFIED' INTEGER NOT NULL ,")
                .append("'INTERACTED' INTEGER NOT NULL ,")
                .append("'MUTE_UNTIL' INTEGER NOT NULL ,")
                .append("'OWNER_ID' INTEGER NOT NULL );");
        
        db.execSQL(createSql.toString());
    }
    
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS 'GROUPS'");
    }
    
    @Override
    protected final void bindValues(SQLiteStatement stmt, Object o) {
        Group entity = (Group) o;
        // Clears values left from the previous use of the statement, so an unbound THUMBNAIL is
        // stored as NULL.
        stmt.clearBindings();
        
        Long id = entity.getId();
        // With no id, parameter 1 stays NULL and SQLite assigns the row id.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Android's bindString rejects null, so getPath and getContactId must be non-null, as
        // their columns require.
        stmt.bindString(2, entity.getPath());
        stmt.bindString(3, entity.getContactId());
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(4, url);
        }
        // Flags are written as 1 or 0.
        stmt.bindLong(5, entity.isBlocked() ? 1L: 0L);
        stmt.bindLong(6, entity.isVerified() ? 1L: 0L);
        stmt.bindLong(7, entity.isDeleted() ? 1L: 0L);
        stmt.bindLong(8, entity.getCreatedAt());
        stmt.bindLong(9, entity.getUpdatedAt());
        // INTERACTED takes getSavedAt and MUTE_UNTIL takes getCacheExpiry; readEntity reads them back
        // into the same fields.
        stmt.bindLong(10, entity.getSavedAt());
        stmt.bindLong(11, entity.getCacheExpiry());
        stmt.bindLong(12, entity.getOwnerId());
    }
    
    @Override
    public final Object readKey(Cursor cursor, int offset) {
        return cursor.isNull(0) ? null : Long.valueOf(cursor.getLong(0));
    }    
    
    /** @inheritdoc */
    @Override
    public final Object readEntity(Cursor cursor, int offset) {
        // Arguments must follow the constructor's parameter order, and each comes from the cursor
        // index of its column.
        Group entity = new Group(
            cursor.isNull(0) ? null : Long.valueOf(cursor.getLong(0)), // id
            cursor.getString(1), // path
            cursor.getString(2), // contactId
            cursor.isNull(3) ? null : cursor.getString(3), // url
            cursor.getShort(4) == 0 ? false : true, // blocked
            cursor.getShort(5) == 0 ? false : true, // verified
            cursor.getShort(6) == 0 ? false : true, // deleted
            cursor.getLong(7), // createdAt
            cursor.getLong(8), // updatedAt
            cursor.getLong(9), // savedAt
            cursor.getLong(10), // cacheExpiry
            cursor.getLong(11) // ownerId
        );
        
        return entity;
    }    

    @Override
    protected final void readEntity(Cursor cursor, Object entity, int offset) {
        // Loading into an existing Group is not supported and always throws.
        throw new UnsupportedOperationException("The generated DAOs read rows into new entities only");
    }

     /** @inheritdoc */
    @Override
    public final Object getKey(Object o) {
        Group entity = (Group) o;
        // Null for a null group or one not yet inserted.
        return entity != null ? entity.getId(): null;
    }
    
    /** @inheritdoc */
    @Override
    protected final Object updateKeyAfterInsert(Object o, long rowId) {
        ((Group) o).setId(Long.valueOf(rowId));
        
        // Returns the new row id boxed as the key.
        return rowId;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    @Override
    protected final void attachEntity(Object obj) {
        // After the base class handles the entity, the group is handed this DAO's session.
        super.attachEntity(obj);
        
        ((Group)obj).attachDaoSession(daoSession);
    }
}
