/*
 * Handles any schema version change by deleting every table and building the tables again, which
 * discards all stored rows.
 */
package com.priberio.mirage.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class DevOpenHelper extends DatabaseOpenHelper {

	public DevOpenHelper(Context context, String name) {
        super(context, name);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// The upgrade message is built but never logged.
    	StringBuilder msgBuilder = new StringBuilder();
    	
    	msgBuilder.append("Upgrading schema from version ");
    	msgBuilder.append(oldVersion);
    	msgBuilder.append(" to ");
    	msgBuilder.append(newVersion);
    	msgBuilder.append(" by dropping all tables");
    	
        // The tables are dropped before onCreate runs, because MessageDao and SystemMessageDao
        // create their tables with a plain CREATE TABLE, which fails if the table already exists.
        ContactDao.dropTable(db);
        GroupDao.dropTable(db);
        GroupMembersDao.dropTable(db);

        MessageDao.dropTable(db);

        SystemMessageDao.dropTable(db);
        onCreate(db);
    }
}
