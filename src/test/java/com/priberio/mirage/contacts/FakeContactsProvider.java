/*
 * Serves an in-memory SQLite address book to tests under the platform contacts authority. A data
 * table holds one row per contact field, and a contacts view folds those rows into one row per
 * contact id. Tests fill and empty it with addRow and removeContact and then notify observers
 * themselves. query sends contacts URIs to the view and every other URI to the data table, while
 * insert, update, delete and getType answer with null or 0 and change nothing.
 */
package com.priberio.mirage.contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

/**
 * The device address book for tests: ContactsContract's data, contacts, phones and lookup URIs
 * over one SQLite table of data rows, each carrying its contact's columns.
 */
public class FakeContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // Passing null gives an in-memory database, so its rows last only as long as this provider
        // instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, lookup TEXT, mimetype TEXT,"
                + " data_version INTEGER, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT,"
                + " photo_thumb_uri TEXT, has_phone_number INTEGER, starred INTEGER,"
                + " last_time_contacted INTEGER, times_contacted INTEGER)");
        // The view's _id is the contact_id, and MAX over the group sets a flag for the contact
        // when any one of its rows sets it.
        db.execSQL("CREATE VIEW contacts AS SELECT contact_id AS _id, lookup, MAX(has_phone_number) AS has_phone_number,"
                + " MAX(starred) AS starred FROM data GROUP BY contact_id");
        return true;
    }

    /** Adds a data row of a contact whose lookup key is its id. */
    public void addRow(long contactId, String mimeType, String data1, String data2, String data3, String data4) {
        ContentValues values = new ContentValues();
        values.put("contact_id", contactId);
        values.put("lookup", Long.toString(contactId));
        values.put("mimetype", mimeType);
        values.put("data_version", 1);
        values.put("data1", data1);
        values.put("data2", data2);
        values.put("data3", data3);
        values.put("data4", data4);
        // Every row is written with has_phone_number 1, so the view reports a phone even for a
        // contact that has only a name row.
        values.put("has_phone_number", 1);
        values.put("starred", 0);
        db.insert("data", null, values);
    }

    /**
     * Deletes all data rows of the contact, which also removes it from the view; no change
     * notification is sent here.
     */
    public void removeContact(long contactId) {
        db.delete("data", "contact_id=?", new String[] { Long.toString(contactId) });
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        // For a lookup URI with three or more segments, such as contacts/lookup/7, the third
        // segment is matched against the lookup column and the caller's selection and args are
        // ignored.
        if (path.get(0).equals("contacts")) {
            if (path.size() > 2) {
                return db.query("contacts", projection, "lookup=?", new String[] { path.get(2) }, null, null, order);
            }
            return db.query("contacts", projection, selection, args, null, null, order);
        }
        // Any other URI with more than one segment, such as data/phones, is narrowed to phone
        // rows; the caller's selection goes inside parentheses so its OR terms stay within the
        // mimetype filter.
        if (path.size() > 1) {
            selection = "mimetype='" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "' AND (" + selection + ")";
        }
        return db.query("data", projection, selection, args, null, null, order);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
