package com.priberio.mirage.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class SystemMessageDao extends a.a.a.a_2<MediaRecord, Long> {

    public static final String TABLENAME = "SYSTEM_MESSAGE";

    public SystemMessageDao(a.a.a.b.a_2 config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db) {
        final StringBuilder sql = new StringBuilder();

        sql.append("CREATE TABLE ")
                .append("")
                .append("'").append(TABLENAME).append("'")
                .append(" (");

        // Every column but '_id' is NOT NULL, and '_id' is the SQLite rowid. Column order fixes
        // the bind and cursor indexes below.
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
    protected void a(SQLiteStatement stmt, MediaRecord entity) {
        // Clearing means an entity with a null id inserts with no id bound, so SQLite assigns one.
        stmt.clearBindings();

        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // bindString throws on null, so getPath, getUrl and getPath3 must all return values.
        stmt.bindString(2, entity.getPath());
        stmt.bindString(3, entity.getUrl());
        stmt.bindString(4, entity.getPath3());
        stmt.bindLong(5, entity.getTimestamp());
    }

    /** @inheritdoc */
    @Override
    public Long a(Cursor cursor) {
        // Column 0 is '_id'. A NULL there reads as a null key.
        return cursor.isNull(0) ? null : cursor.getLong(0);
    }

    /** @inheritdoc */
    @Override
    public MediaRecord b(Cursor cursor) {
        return new MediaRecord(
            cursor.isNull(0) ? null : cursor.getLong(0), // id
            cursor.getString(1), // mirageId
            cursor.getString(2), // type
            cursor.getString(3), // body
            cursor.getLong(4) // created
        );
    }
    
    /** @inheritdoc */
    @Override
    public Long a(MediaRecord entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected Long a(MediaRecord entity, long rowId) {
        // Stores the assigned row id on the entity for later updates.
        entity.setId(rowId);
        return rowId;
    }
}
