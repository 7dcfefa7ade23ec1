/*
 * Maps Message2 objects to rows of the MESSAGE table. createTable and dropTable set up and remove
 * the table. bindValues writes an entity into an insert or update statement by position,
 * readEntity builds a new Message2 from cursor columns 0 to 8, and updateKeyAfterInsert copies the
 * new row id back. The column order in createTable, the bind positions and the cursor indexes must
 * all agree with the ordinals in MessageDao$Properties.
 */
package com.priberio.mirage.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;

public class MessageDao extends AbstractDao<Message2, Long> {

    public static final String TABLENAME = "MESSAGE";

    /**
     * Kept so that attachEntity can hand this session to each entity.
     */
    private DaoSession daoSession;

    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db) {
        final StringBuilder sql = new StringBuilder();

        sql.append("CREATE TABLE ")
                .append("")
                .append("'").append(TABLENAME).append("'")
                .append(" (");

        sql.append("'_id' INTEGER PRIMARY KEY ,");
        // MIRAGE_ID is unique, so inserting a second message with the same getPath value fails on
        // the constraint.
        sql.append("'MIRAGE_ID' TEXT NOT NULL UNIQUE ,");
        sql.append("'TYPE' TEXT NOT NULL ,");
        sql.append("'TEXT' TEXT,");
        sql.append("'CREATED' INTEGER NOT NULL ,");
        sql.append("'THUMBNAIL' TEXT,");
        sql.append("'VIDEO' TEXT,");
        sql.append("'SENDER_ID' INTEGER NOT NULL ,");
        sql.append("'GROUP_ID' INTEGER");

        sql.append(");");

        db.execSQL(sql.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS 'MESSAGE'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Message2 entity) {
        // The statement may be reused, so bindings are cleared first. Otherwise an optional column
        // that is skipped below would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // MIRAGE_ID and TYPE are NOT NULL and are bound without a null check; Android's bindString
        // throws IllegalArgumentException when given null.
        stmt.bindString(2, entity.getPath());
        stmt.bindString(3, entity.getTypeName());

        String text = entity.getText();
        if (text != null) {
            stmt.bindString(4, text);
        }
        // CREATED receives getSize. SENDER_ID, below, receives getSenderId. Both are primitive
        // longs and are always bound.
        stmt.bindLong(5, entity.getSize());

        // THUMBNAIL receives getMimeType and VIDEO receives getUri. A null value leaves the column
        // NULL.
        String thumbnail = entity.getMimeType();
        if (thumbnail != null) {
            stmt.bindString(6, thumbnail);
        }

        String video = entity.getUri();
        if (video != null) {
            stmt.bindString(7, video);
        }
        stmt.bindLong(8, entity.getSenderId());

        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(9, groupId);
        }
    }

    @Override
    protected void attachEntity(Message2 entity) {
        super.attachEntity(entity);
        // Gives each entity that this DAO attaches a reference to the session.
        entity.attachDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
	    if (cursor.isNull(0)) {
            return null;
        } else {
            return cursor.getLong(0);
        }
    }

    /** @inheritdoc */
    @Override
    public Message2 readEntity(Cursor cursor, int offset) {
        // Builds a new Message2 for each row. Nullable columns are checked with isNull so they
        // become Java null, while the NOT NULL columns are read directly in createTable order.
        return new Message2(
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.getString(1), // mirageId
            cursor.getString(2), // type
            cursor.isNull(3) ? null : cursor.getString(3), // text
            cursor.getLong(4), // created
            cursor.isNull(5) ? null : cursor.getString(5), // thumbnail
            cursor.isNull(6) ? null : cursor.getString(6), // video
            cursor.getLong(7), // senderId
            cursor.isNull(8) ? null : cursor.getLong(8) // groupId
        );
    }

    @Override
    protected final void readEntity(Cursor cursor, Message2 entity, int offset) {
        throw new UnsupportedOperationException("The generated DAOs read rows into new entities only");
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Message2 entity) {
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Message2 entity, long rowId) {
        // The new row id is written back into the entity so later updates and deletes can find the
        // row; an insert that returns row id 42 sets the id to 42.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
