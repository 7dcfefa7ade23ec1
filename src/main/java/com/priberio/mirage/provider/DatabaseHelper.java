package com.priberio.mirage.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.SparseArray;

/**
 * Opens the database of MirageResourcesProvider: locales, and the strings and plurals whose rows
 * point to a locales row through locale_id.
 */
final class DatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;

    private final MirageResourcesProvider provider;

    DatabaseHelper(MirageResourcesProvider provider, Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
        this.provider = provider;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE locales (_id INTEGER PRIMARY KEY AUTOINCREMENT, locale TEXT,"
                + " date INTEGER NOT NULL DEFAULT 0, url TEXT NOT NULL)");
        db.execSQL("CREATE TABLE strings (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " locale_id INTEGER NOT NULL, res_id INTEGER NOT NULL, string TEXT)");
        db.execSQL("CREATE TABLE plurals (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " locale_id INTEGER NOT NULL, res_id INTEGER NOT NULL, plural TEXT,"
                + " quantity INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dictionaries are downloaded again, so older tables are dropped rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS plurals");
        db.execSQL("DROP TABLE IF EXISTS strings");
        db.execSQL("DROP TABLE IF EXISTS locales");
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Statements the provider cached belong to an earlier connection, so they are dropped and
        // compiled again on first use.
        releaseStatements(provider.deleteStatements);
        releaseStatements(provider.insertStatements);
    }

    private static void releaseStatements(SparseArray<SQLiteStatement> statements) {
        for (int i = 0; i < statements.size(); i++) {
            statements.valueAt(i).close();
        }
        statements.clear();
    }
}
