/*
 * Maps MediaRecord objects to the five-column SYSTEM_MESSAGE table in the same way MessageDao
 * handles messages. Unlike MessageDao, it keeps no session and does not override attachEntity.
 * Apart from the key, every column is NOT NULL, so bindValues binds every field without null
 * checks, and readEntity checks only the id for null.
 */
package com.priberio.mirage.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;

public class SystemMessageDao extends AbstractDao<MediaRecord, Long> {

    public static final String TABLENAME = "SYSTEM_MESSAGE";

    public SystemMessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db) {
        final StringBuilder sql = new StringBuilder();

        sql.append("CREATE TABLE ")
                .append("")
                .append("'").append(TABLENAME).append("'")
                .append(" (");

        // Only _id may be left unbound, in which case SQLite assigns it. MIRAGE_ID must also be
        // unique, so a second record with the same getPath value fails to insert.
        sql.append("'_id' INTEGER PRIMARY KEY ,");
        sql.append("'MIRAGE_ID' TEXT NOT NULL UNIQUE ,");
        sql.append("'TYPE' TEXT NOT NULL ,");
        sql.append("'BODY' TEXT NOT NULL ,");
        sql.append("'CREATED' INTEGER NOT NULL ");

        sql.append(");");

        db.execSQL(sql.toString());
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS 'SYSTEM_MESSAGE'");
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, MediaRecord entity) {
        // Clearing the bindings keeps a reused statement from carrying the previous record's id
        // when this record's id is null.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // MIRAGE_ID receives getPath, TYPE receives getUrl, BODY receives getPath3, and CREATED
        // receives getTimestamp. A null from any of the three string getters makes bindString
        // throw IllegalArgumentException.
        stmt.bindString(2, entity.getPath());
        stmt.bindString(3, entity.getUrl());
        stmt.bindString(4, entity.getPath3());
        stmt.bindLong(5, entity.getTimestamp());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }

    /** @inheritdoc */
    @Override
    public MediaRecord readEntity(Cursor cursor, int offset) {
        // Reads cursor columns 0 to 4 in createTable order. Only the id is checked for null,
        // because the other four columns are NOT NULL.
        return new MediaRecord(
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.getString(1), // mirageId
            cursor.getString(2), // type
            cursor.getString(3), // body
            cursor.getLong(4) // created
        );
    }

    @Override
    protected final void readEntity(Cursor cursor, MediaRecord entity, int offset) {
        throw new UnsupportedOperationException("The generated DAOs read rows into new entities only");
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MediaRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected Long updateKeyAfterInsert(MediaRecord entity, long rowId) {
        // The new row id is stored in the entity so later updates and deletes address the right
        // row.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
