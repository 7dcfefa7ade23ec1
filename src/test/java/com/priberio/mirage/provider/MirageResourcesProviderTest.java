/*
 * Exercises the app's resources provider through a ContentResolver, covering its locales, strings
 * and plurals tables. Each table is addressed by a base URI plus path segments naming a locale, a
 * resource id, a quantity or a row. setUp inserts the locales en and es_ES, and each test checks
 * which rows a given URI reaches for query, insert, update and delete. The helpers build
 * ContentValues rows and read back either a single value or a row count.
 */
package com.priberio.mirage.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MirageResourcesProviderTest {

    private ContentResolver resolver;
    private Uri spanish;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(LocalesUris.CONTENT_URI, locale("en"));
        // insert returns the new row's URI, which the tests then use to reach that row directly.
        spanish = resolver.insert(LocalesUris.CONTENT_URI, locale("es_ES"));
    }

    @Test
    public void localesByIdAndByLocale() {
        assertEquals("es_ES", single(spanish, "locale"));
        ContentValues date = new ContentValues();
        date.put("date", 7L);
        // A locale path segment selects the row by its locale name; here its date becomes 7.
        assertEquals(1, resolver.update(uri(LocalesUris.CONTENT_URI, "es_ES"), date, null, null));
        assertEquals("7", single(uri(LocalesUris.CONTENT_URI, "es_ES"), "date"));
        // Locale matching: exact, then lang_COUNTRY, then lang.
        assertEquals("en", single(uri(LocalesUris.CONTENT_URI, "en_GB"), "locale"));
        assertEquals(1, resolver.delete(spanish, null, null));
        assertEquals(1, count(LocalesUris.CONTENT_URI));
        // The same matching lets en_US reach the en row, so the table goes from 1 row to 0.
        assertEquals(1, resolver.delete(uri(LocalesUris.CONTENT_URI, "en_US"), null, null));
        assertEquals(0, count(LocalesUris.CONTENT_URI));
    }

    @Test
    public void stringsByLocaleAndResourceId() {
        assertEquals(2, resolver.bulkInsert(StringsUris.CONTENT_URI,
                new ContentValues[] { string("en_US", 5, "Hello"), string("es_ES", 5, "Hola") }));
        assertEquals("Hello", single(uri(StringsUris.CONTENT_URI, "en_US/5"), "string"));
        // The locale is taken from the URI when the values carry none, and the returned URI names
        // the locale and then the resource id.
        assertEquals(uri(StringsUris.CONTENT_URI, "es_ES/6"), resolver.insert(uri(StringsUris.CONTENT_URI, "es_ES"), string(null, 6, "Adios")));
        assertEquals(2, count(uri(StringsUris.CONTENT_URI, "es_ES")));
        // A lone number is read as a resource id across all locales: 5 matches both en_US and
        // es_ES.
        assertEquals(2, count(uri(StringsUris.CONTENT_URI, "5")));

        ContentValues text = new ContentValues();
        text.put("string", "Buenas");
        assertEquals(1, resolver.update(uri(StringsUris.CONTENT_URI, "es_ES/5"), text, null, null));
        assertEquals("Buenas", single(uri(StringsUris.CONTENT_URI, "es_ES/5"), "string"));
        // The selection is combined with the locale from the path, so only the es_ES row with
        // res_id 6 changes.
        assertEquals(1, resolver.update(uri(StringsUris.CONTENT_URI, "es_ES"), text, "res_id=?", new String[] { "6" }));

        assertEquals(1, resolver.delete(uri(StringsUris.CONTENT_URI, "es_ES/6"), null, null));
        // Resource id 5 plus string=Hello removes only the en_US row; the es_ES delete then finds
        // just the row for 5, since 6 is already gone, leaving the table empty.
        assertEquals(1, resolver.delete(uri(StringsUris.CONTENT_URI, "5"), "string=?", new String[] { "Hello" }));
        assertEquals(1, resolver.delete(uri(StringsUris.CONTENT_URI, "es_ES"), null, null));
        assertEquals(0, count(StringsUris.CONTENT_URI));
    }

    @Test
    public void pluralsByLocaleQuantityAndResourceId() {
        Uri one = resolver.insert(uri(PluralsUris.CONTENT_URI, "es_ES"), plural(null, 9, 2, "un mensaje"));
        // The returned plural URI orders its segments as locale, quantity, then resource id.
        assertEquals(uri(PluralsUris.CONTENT_URI, "es_ES/2/9"), one);
        resolver.insert(PluralsUris.CONTENT_URI, plural("es_ES", 9, 0, "mensajes"));
        assertEquals("un mensaje", single(one, "plural"));
        // The path 0/9, with no locale, is read as quantity 0 and resource id 9.
        assertEquals("mensajes", single(uri(PluralsUris.CONTENT_URI, "0/9"), "plural"));
        assertEquals(2, count(uri(PluralsUris.CONTENT_URI, "es_ES")));

        ContentValues text = new ContentValues();
        text.put("plural", "%d mensajes");
        assertEquals(1, resolver.update(uri(PluralsUris.CONTENT_URI, "0/9"), text, null, null));
        assertEquals(1, resolver.update(one, text, null, null));
        // An update by locale alone reaches both es_ES plurals.
        assertEquals(2, resolver.update(uri(PluralsUris.CONTENT_URI, "es_ES"), text, null, null));

        assertEquals(1, resolver.delete(uri(PluralsUris.CONTENT_URI, "0/9"), null, null));
        assertEquals(1, resolver.delete(one, "plural=?", new String[] { "%d mensajes" }));
        // Both es_ES plurals were already deleted, so nothing is left to remove.
        assertEquals(0, resolver.delete(uri(PluralsUris.CONTENT_URI, "es_ES"), null, null));
    }

    @Test
    public void bulkInsertIsAllOrNothing() {
        ContentValues noQuantity = plural("en", 9, 0, "messages");
        noQuantity.remove("quantity");
        try {
            // The second row lacks quantity and is refused, and the first row must not stay stored
            // either.
            resolver.bulkInsert(PluralsUris.CONTENT_URI, new ContentValues[] { plural("en", 9, 2, "message"), noQuantity });
            fail();
        } catch (IllegalArgumentException expected) {
        }
        assertEquals(0, count(PluralsUris.CONTENT_URI));
    }

    @Test(expected = IllegalArgumentException.class)
    public void localeWithoutUrlIsRefused() {
        ContentValues values = locale("fr");
        // A locale row needs a url, so removing it makes the insert fail.
        values.remove("url");
        resolver.insert(LocalesUris.CONTENT_URI, values);
    }

    private static Uri uri(Uri base, String path) {
        return Uri.withAppendedPath(base, path);
    }

    private static ContentValues locale(String locale) {
        ContentValues values = new ContentValues();
        values.put("locale", locale);
        values.put("url", "http://cdn/" + locale + ".zip");
        return values;
    }

    private static ContentValues string(String locale, int resId, String text) {
        ContentValues values = new ContentValues();
        if (locale != null) {
            values.put("locale", locale);
        }
        values.put("res_id", resId);
        values.put("string", text);
        return values;
    }

    private static ContentValues plural(String locale, int resId, int quantity, String text) {
        ContentValues values = new ContentValues();
        if (locale != null) {
            values.put("locale", locale);
        }
        values.put("res_id", resId);
        values.put("quantity", quantity);
        values.put("plural", text);
        return values;
    }

    private String single(Uri uri, String column) {
        Cursor cursor = resolver.query(uri, new String[] { column }, null, null, null);
        try {
            // Requires exactly one matching row before the value is read.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    private int count(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }
}
