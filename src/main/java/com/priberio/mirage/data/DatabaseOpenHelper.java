/*
 * Creates the five tables whenever a new database is built at schema version 1; subclasses decide
 * how an upgrade is handled.
 */
package com.priberio.mirage.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class DatabaseOpenHelper extends SQLiteOpenHelper {

	public DatabaseOpenHelper(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		ContactDao.createTable(db);
		GroupDao.createTable(db);
		GroupMembersDao.createTable(db);
		MessageDao.createTable(db);
		SystemMessageDao.createTable(db);
	}
}
