/*
 * Serves a SQLite store of locales, translated strings and plural forms through a content provider
 * with one authority and eleven URI patterns. Each of query, insert, delete and update matches the
 * URI to a code, then builds table names, joins and WHERE text for that code, with values from
 * path segments as the first bind arguments, ahead of any caller selection. Locale-addressed URIs
 * match rows whose locale equals the full tag, language_country or the bare language; in queries
 * and updates, rows with a null locale match too. Insert and delete reuse compiled statements
 * cached per match code, and they are synchronized on the provider along with bulkInsert, so two
 * threads can't rebind the shared statements at once. Insert, delete and update each notify
 * observers after changing data.
 */
package com.priberio.mirage.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dravano.config3.Analytics;
import com.priberio.locale.LocaleUtil;
import com.priberio.mirage.args.ArrayUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MirageResourcesProvider extends ContentProvider {
    /**
     * Maps each of the eleven patterns registered in the static block to its code. An unmatched
     * URI gives UriMatcher.NO_MATCH, which every switch sends to its default branch and an
     * IllegalArgumentException.
     */
    private static final UriMatcher URI_MATCHER;

    /**
     * Projection maps turn the column names a caller may request into the SQL expressions used.
     * The strings and plurals maps qualify _id with their own table because the join with locales
     * also has an _id column, and an unqualified name would be ambiguous.
     */
    private static Map<String, String> LOCALES_PROJECTION_MAP;
    private static Map<String, String> STRINGS_PROJECTION_MAP;
    private static Map<String, String> PLURALS_PROJECTION_MAP;

    private static final String AUTHORITY = "com.priberio.mirage.res";

    /**
     * Codes are grouped by tens per table: 1-3 for locales, 10-13 for strings and 20-23 for
     * plurals. They also key the SparseArray statement caches, so each code must stay distinct.
     */
    private static final int LOCALES_ALL_URI_MATCHER_CODE = 1;
    private static final int LOCALES_SINGLE_URI_MATCHER_CODE = 2;
    private static final int LOCALES_SINGLE_LOCALE_URI_MATCHER_CODE = 3;

    private static final int STRINGS_ALL_URI_MATCHER_CODE = 10;
    private static final int STRINGS_RES_URI_MATCHER_CODE = 11;
    private static final int STRINGS_ALL_LOCALES_URI_MATCHER_CODE = 12;
    private static final int STRINGS_SINGLE_LOCALE_URI_MATCHER_CODE = 13;

    private static final int PLURALS_ALL_URI_MATCHER_CODE = 20;
    private static final int PLURALS_SINGLE_QUANTITY_URI_MATCHER_CODE = 21;
    private static final int PLURALS_ALL_LOCALES_URI_MATCHER_CODE = 22;
    private static final int PLURALS_SINGLE_LOCALE_URI_MATCHER_CODE = 23;


    private static final String TABLE_LOCALES = "locales";
    private static final String TABLE_STRINGS = "strings";
    private static final String TABLE_PLURALS = "plurals";

    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_LOCALE = "locale";
    private static final String COLUMN_LOCALE_ID = "locale_id";
    private static final String COLUMN_RES_ID = "res_id";
    private static final String COLUMN_STRING = "string";
    private static final String COLUMN_PLURAL = "plural";
    private static final String COLUMN_DATE = "date";
    private static final String COLUMN_URL = "url";

    private static final String COLUMN_QTY = "quantity";

    /**
     * Each join gives a string or plural row its locale text, which is the locale column exposed
     * by the projection maps, through the row's locale_id. Because the join is INNER, rows whose
     * locale_id has no matching locale row are left out of results.
     */
    private static final String TABLES_STRINGS_JOIN_LOCALES = TABLE_STRINGS + " INNER JOIN " + TABLE_LOCALES + " ON (" + TABLE_STRINGS + "." + COLUMN_LOCALE_ID + " = " + TABLE_LOCALES + "." + COLUMN_ID + ")";
    private static final String TABLES_PLURALS_JOIN_LOCALES = TABLE_PLURALS + " INNER JOIN " + TABLE_LOCALES + " ON (" + TABLE_PLURALS + "." + COLUMN_LOCALE_ID + " = " + TABLE_LOCALES + "." + COLUMN_ID + ")";

    /**
     * Created once in onCreate; every operation asks it for a database on each call instead of
     * holding one.
     */
    private SQLiteOpenHelper dbHelper;
    /**
     * Compiled by lookupLocaleId on its first use, then kept and rebound with a new locale on each
     * lookup.
     */
    private SQLiteStatement localeIdStatement;
    /**
     * Per match code, the compiled DELETE that is reused when the caller passes no extra
     * selection. Statements that include a caller selection are compiled per call and closed at
     * the end of delete instead.
     */
    final SparseArray<SQLiteStatement> deleteStatements = new SparseArray<SQLiteStatement>();
    /**
     * Per match code, the base DELETE text. It is built once and serves both as the SQL of the
     * cached statement and as the prefix of per-call statements that append the caller's
     * selection.
     */
    final SparseArray<String> deleteSqlCache = new SparseArray<String>();
    /**
     * Per match code, the compiled INSERT for strings or plurals. Because the key is the match
     * code, the path-locale URI and the plain URI of one table each compile their own copy of the
     * same SQL.
     */
    final SparseArray<SQLiteStatement> insertStatements = new SparseArray<SQLiteStatement>();

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, TABLE_LOCALES, LOCALES_ALL_URI_MATCHER_CODE);
        // UriMatcher tries child patterns in the order they were added, and # accepts only digit
        // segments, so locales/5 reaches the id code while locales/en_US falls through to the text
        // code.
        URI_MATCHER.addURI(AUTHORITY, TABLE_LOCALES + "/#", LOCALES_SINGLE_URI_MATCHER_CODE);
        URI_MATCHER.addURI(AUTHORITY, TABLE_LOCALES + "/*", LOCALES_SINGLE_LOCALE_URI_MATCHER_CODE);

        URI_MATCHER.addURI(AUTHORITY, TABLE_STRINGS, STRINGS_ALL_URI_MATCHER_CODE);
        // strings/<digits> selects by resource id, strings/<text> by locale, and
        // strings/<text>/<digits> by locale and resource id, as the handlers read the segments.
        URI_MATCHER.addURI(AUTHORITY, TABLE_STRINGS + "/#", STRINGS_RES_URI_MATCHER_CODE);
        URI_MATCHER.addURI(AUTHORITY, TABLE_STRINGS + "/*", STRINGS_ALL_LOCALES_URI_MATCHER_CODE);
        URI_MATCHER.addURI(AUTHORITY, TABLE_STRINGS + "/*/#", STRINGS_SINGLE_LOCALE_URI_MATCHER_CODE);

        URI_MATCHER.addURI(AUTHORITY, TABLE_PLURALS, PLURALS_ALL_URI_MATCHER_CODE);
        URI_MATCHER.addURI(AUTHORITY, TABLE_PLURALS + "/#/#", PLURALS_SINGLE_QUANTITY_URI_MATCHER_CODE);
        URI_MATCHER.addURI(AUTHORITY, TABLE_PLURALS + "/*", PLURALS_ALL_LOCALES_URI_MATCHER_CODE);
        URI_MATCHER.addURI(AUTHORITY, TABLE_PLURALS + "/*/#/#", PLURALS_SINGLE_LOCALE_URI_MATCHER_CODE);


        LOCALES_PROJECTION_MAP = new HashMap<String, String>();
        LOCALES_PROJECTION_MAP.put(COLUMN_ID, COLUMN_ID);
        LOCALES_PROJECTION_MAP.put(COLUMN_LOCALE, COLUMN_LOCALE);
        LOCALES_PROJECTION_MAP.put(COLUMN_DATE, COLUMN_DATE);
        LOCALES_PROJECTION_MAP.put(COLUMN_URL, COLUMN_URL);

        STRINGS_PROJECTION_MAP = new HashMap<String, String>();
        STRINGS_PROJECTION_MAP.put(COLUMN_ID, TABLE_STRINGS + "." + COLUMN_ID);
        STRINGS_PROJECTION_MAP.put(COLUMN_LOCALE_ID, COLUMN_LOCALE_ID);
        STRINGS_PROJECTION_MAP.put(COLUMN_RES_ID, COLUMN_RES_ID);
        STRINGS_PROJECTION_MAP.put(COLUMN_STRING, COLUMN_STRING);
        STRINGS_PROJECTION_MAP.put(COLUMN_LOCALE, COLUMN_LOCALE); // from join

        PLURALS_PROJECTION_MAP = new HashMap<String, String>();
        PLURALS_PROJECTION_MAP.put(COLUMN_ID, TABLE_PLURALS + "." + COLUMN_ID);
        PLURALS_PROJECTION_MAP.put(COLUMN_LOCALE_ID, COLUMN_LOCALE_ID);
        PLURALS_PROJECTION_MAP.put(COLUMN_RES_ID, COLUMN_RES_ID);
        PLURALS_PROJECTION_MAP.put(COLUMN_PLURAL, COLUMN_PLURAL);
        PLURALS_PROJECTION_MAP.put(COLUMN_QTY, COLUMN_QTY);
        PLURALS_PROJECTION_MAP.put(COLUMN_LOCALE, COLUMN_LOCALE); // from join
    }

    /**
     * Only constructs the helper, passing this provider, the context and the name from
     * Analytics.getDatabaseName. The database itself is obtained on each call through
     * getReadableDatabase or getWritableDatabase.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        dbHelper = new DatabaseHelper(this, context, Analytics.getDatabaseName(context));
        return true;
    }

    /**
     * Patterns that can return many rows report a dir type and single-row patterns report an item
     * type. strings/<resId> and the two-number plurals pattern count as dir because the same
     * resource id can exist once per locale.
     */
    @Override
    public String getType(Uri uri) {
        String result;
        switch (URI_MATCHER.match(uri)) {
            case LOCALES_ALL_URI_MATCHER_CODE:
                result = "vnd.android.cursor.dir/com.priberio.mirage.res.locale";
                break;

            case LOCALES_SINGLE_URI_MATCHER_CODE:
            case LOCALES_SINGLE_LOCALE_URI_MATCHER_CODE:
                result = "vnd.android.cursor.item/com.priberio.mirage.res.locale";
                break;

            case STRINGS_ALL_URI_MATCHER_CODE:
            case STRINGS_RES_URI_MATCHER_CODE:
            case STRINGS_ALL_LOCALES_URI_MATCHER_CODE:
                result = "vnd.android.cursor.dir/com.priberio.mirage.res.string";
                break;

            case STRINGS_SINGLE_LOCALE_URI_MATCHER_CODE:
                result = "vnd.android.cursor.item/com.priberio.mirage.res.string";
                break;

            case PLURALS_ALL_URI_MATCHER_CODE:
            case PLURALS_SINGLE_QUANTITY_URI_MATCHER_CODE:
            case PLURALS_ALL_LOCALES_URI_MATCHER_CODE:
                result = "vnd.android.cursor.dir/com.priberio.mirage.res.plural";
                break;

            case PLURALS_SINGLE_LOCALE_URI_MATCHER_CODE:
                result = "vnd.android.cursor.item/com.priberio.mirage.res.plural";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return result;
    }

    /**
     * Configures a fresh SQLiteQueryBuilder per match code: the table or join, the projection map,
     * and a WHERE prefix with placeholders filled from path segments. SQLiteQueryBuilder places
     * the appended WHERE text before the caller's selection, so the path-derived arguments must
     * come first in the argument array.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        final List<String> pathSegments = uri.getPathSegments();
        final int matchCode = URI_MATCHER.match(uri);

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String[] whereArgs = null;
        switch (matchCode) {
            case LOCALES_ALL_URI_MATCHER_CODE:
                qb.setTables(TABLE_LOCALES);
                qb.setProjectionMap(LOCALES_PROJECTION_MAP);
                break;

            case LOCALES_SINGLE_URI_MATCHER_CODE:
                // Segment 0 is the table name, so the id or locale always sits at segment 1.
                whereArgs = new String[] { pathSegments.get(1) };
                qb.setTables(TABLE_LOCALES);
                qb.setProjectionMap(LOCALES_PROJECTION_MAP);
                qb.appendWhere(COLUMN_ID + "=?");
                break;

            case LOCALES_SINGLE_LOCALE_URI_MATCHER_CODE:
                String locale = pathSegments.get(1);
                qb.setTables(TABLE_LOCALES);
                qb.setProjectionMap(LOCALES_PROJECTION_MAP);
                // appendLocaleFilter adds three placeholders. They receive the tag as given,
                // language_country and the bare language. For example, if LocaleUtil parses en_US
                // to language en and country US, the args are en_US, en_US, en. A tag with no
                // country, such as fr, gives fr, fr_, fr.
                appendLocaleFilter(qb);
                Locale pl = LocaleUtil.parseLocale(locale);
                String language = pl.getLanguage();
                whereArgs = new String[] { locale, language + "_" + pl.getCountry(), language };
                break;

            case STRINGS_ALL_URI_MATCHER_CODE:
                qb.setTables(TABLES_STRINGS_JOIN_LOCALES);
                qb.setProjectionMap(STRINGS_PROJECTION_MAP);
                break;

            case STRINGS_RES_URI_MATCHER_CODE:
                whereArgs = new String[] { pathSegments.get(1) };
                qb.setTables(TABLES_STRINGS_JOIN_LOCALES);
                qb.setProjectionMap(STRINGS_PROJECTION_MAP);
                qb.appendWhere(COLUMN_RES_ID + "=?");
                break;

            case STRINGS_ALL_LOCALES_URI_MATCHER_CODE:
                locale = pathSegments.get(1);
                qb.setTables(TABLES_STRINGS_JOIN_LOCALES);
                qb.setProjectionMap(STRINGS_PROJECTION_MAP);
                appendLocaleFilter(qb);
                pl = LocaleUtil.parseLocale(locale);
                language = pl.getLanguage();
                whereArgs = new String[] { locale, language + "_" + pl.getCountry(), language };
                break;

            case STRINGS_SINGLE_LOCALE_URI_MATCHER_CODE:
                locale = pathSegments.get(1);
                String resId = pathSegments.get(2);
                qb.setTables(TABLES_STRINGS_JOIN_LOCALES);
                qb.setProjectionMap(STRINGS_PROJECTION_MAP);
                // The locale filter takes placeholders 1-3 and the res_id test takes 4, so resId
                // must be the fourth argument.
                appendLocaleFilter(qb);
                qb.appendWhere(" AND ");
                qb.appendWhere("(" + COLUMN_RES_ID + " = ?)");
                pl = LocaleUtil.parseLocale(locale);
                language = pl.getLanguage();
                whereArgs = new String[] { locale, language + "_" + pl.getCountry(), language , resId };
                break;

            case PLURALS_ALL_URI_MATCHER_CODE:
                qb.setTables(TABLES_PLURALS_JOIN_LOCALES);
                qb.setProjectionMap(PLURALS_PROJECTION_MAP);
                break;

            case PLURALS_SINGLE_QUANTITY_URI_MATCHER_CODE:
                locale = pathSegments.get(1);
                resId = pathSegments.get(2);
                qb.setTables(TABLES_PLURALS_JOIN_LOCALES);
                qb.setProjectionMap(PLURALS_PROJECTION_MAP);
                qb.appendWhere("(" + COLUMN_RES_ID + "=?)");
                qb.appendWhere(" AND ");
                qb.appendWhere("(" + COLUMN_QTY + "=?)");
                whereArgs = new String[] { resId, locale };
                break;

            case PLURALS_ALL_LOCALES_URI_MATCHER_CODE:
                locale = pathSegments.get(1);
                qb.setTables(TABLES_PLURALS_JOIN_LOCALES);
                qb.setProjectionMap(PLURALS_PROJECTION_MAP);
                appendLocaleFilter(qb);
                pl = LocaleUtil.parseLocale(locale);
                language = pl.getLanguage();
                whereArgs = new String[] { locale, language + "_" + pl.getCountry(), language };
                break;

            case PLURALS_SINGLE_LOCALE_URI_MATCHER_CODE:
                locale = pathSegments.get(1);
                resId = pathSegments.get(2);
                String quantity = pathSegments.get(3);
                qb.setTables(TABLES_PLURALS_JOIN_LOCALES);
                qb.setProjectionMap(PLURALS_PROJECTION_MAP);
                // The three locale placeholders precede the two numeric tests added after the AND.
                appendLocaleFilter(qb);
                qb.appendWhere(" AND ");
                qb.appendWhere("(" + COLUMN_RES_ID + "=?)");
                qb.appendWhere(" AND ");
                qb.appendWhere("(" + COLUMN_QTY + "=?)");
                pl = LocaleUtil.parseLocale(locale);
                language = pl.getLanguage();
                whereArgs = new String[] { locale, language + "_" + pl.getCountry(), language , quantity, resId };
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // ArrayUtils.concat receives the path-derived arguments first, matching the placeholder
        // order. Without caller arguments, whereArgs is used alone, and it stays null for the
        // table URIs, which add no WHERE text.
        if (selectionArgs != null) {
            selectionArgs = ArrayUtils.concat(whereArgs, selectionArgs);
        } else {
            selectionArgs = whereArgs;
        }

        // Group-by and having are always null here; only the caller's sort order passes through.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

        // Registers the cursor to watch the requested URI, so the notifyChange calls made by
        // insert, delete and update can prompt holders of this cursor to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;

    }

    /**
     * Accepts the locales table URI and both the plain and path-locale URIs for strings and
     * plurals. The caller's values are copied first, so the defaults and the locale swap below
     * don't change the caller's object.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues initialValues) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        final List<String> pathSegments = uri.getPathSegments();
        final int matchCode = URI_MATCHER.match(uri);

        // Read before the switch; it is null until the first insert for this match code compiles a
        // statement.
        final SQLiteStatement stmt = insertStatements.get(matchCode);

        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }


        Uri result = null;

        switch (matchCode) {
            case LOCALES_ALL_URI_MATCHER_CODE:
                // A missing locale is stored as null, and such a row passes every locale-filtered
                // query and update through the IS NULL branch. A missing date defaults to 0, and
                // url is the only field that must be supplied.
                if (values.containsKey(COLUMN_LOCALE) == false) {
                    values.put(COLUMN_LOCALE, (String) null);
                }
                if (values.containsKey(COLUMN_DATE) == false) {
                    values.put(COLUMN_DATE, (long) 0);
                }
                if (values.containsKey(COLUMN_URL) == false) {
                    throw new IllegalArgumentException("URL required");
                }

                long newId = db.insert(TABLE_LOCALES, null, values);
                // db.insert returns -1 on failure, so only a positive id produces a result URI.
                // Otherwise result stays null and the SQLException after the switch is thrown.
                if (newId > 0) {
                    result = ContentUris.withAppendedId(LocalesUris.ALL_URI, newId);
                }
                break;

            case STRINGS_ALL_LOCALES_URI_MATCHER_CODE:
                // The path locale overwrites any locale in the values, then control falls into the
                // plain strings case to share its checks and insert.
                String locale = pathSegments.get(1);
                values.put(COLUMN_LOCALE, locale);
                // no break!

            case STRINGS_ALL_URI_MATCHER_CODE:
                if (values.containsKey(COLUMN_LOCALE) == false) {
                    throw new IllegalArgumentException("Locale required");
                }
                if (values.containsKey(COLUMN_RES_ID) == false) {
                    throw new IllegalArgumentException("Resource id required");
                }
                if (values.containsKey(COLUMN_STRING) == false) {
                    values.put(COLUMN_STRING, "");
                }
                // Read after the fall-through, so it holds the path locale or the caller's value
                // alike.
                locale = values.getAsString(COLUMN_LOCALE);

                // getAsInteger returns null for a missing or unconvertible value, and unboxing
                // that null into an int throws NullPointerException.
                int resId = values.getAsInteger(COLUMN_RES_ID);
                String value = values.getAsString(COLUMN_STRING);

                // Falls back from the exact tag to language_country and then the bare language.
                // When no locale row matches, it returns 0, and 0 is what gets bound as locale_id.
                long localeId = lookupLocaleId(db, locale);
                values.remove(COLUMN_LOCALE);
                values.put(COLUMN_LOCALE_ID, localeId);

                // Compiled on the first insert for this match code and cached; later calls only
                // rebind positions 1-3. Because the statement is shared, it must not be bound by
                // two threads at once, which the synchronized modifier prevents.
                SQLiteStatement statement = stmt;
                if (statement == null) {
                    StringBuilder sql = new StringBuilder();
                    sql.append("INSERT INTO ").append(TABLE_STRINGS).append('(');
                    sql.append(COLUMN_LOCALE_ID);
                    sql.append(',').append(COLUMN_RES_ID);
                    sql.append(',').append(COLUMN_STRING);
                    sql.append(") VALUES (?,?,?)");

                    statement = db.compileStatement(sql.toString());
                    insertStatements.put(matchCode, statement);
                }

                statement.bindLong(1, localeId);
                statement.bindLong(2, resId);
                statement.bindString(3, value);
                // executeInsert returns the new row id, or -1 when SQLite inserted nothing.
                long rowId = statement.executeInsert();

                if (rowId > 0) {
                    // The URI is built from StringsUris.ALL_URI with the locale, then the resource
                    // id appended. appendEncodedPath adds the locale text as is, without
                    // percent-encoding it.
                    Uri.Builder builder = StringsUris.ALL_URI.buildUpon();
                    builder.appendEncodedPath(locale);
                    ContentUris.appendId(builder, resId);

                    result = builder.build();
                }

                break;

            case PLURALS_ALL_LOCALES_URI_MATCHER_CODE:
                // Same fall-through as for strings: the path locale replaces any supplied locale
                // before the shared plural checks.
                locale = pathSegments.get(1);
                values.put(COLUMN_LOCALE, locale);
                // no break!
            case PLURALS_ALL_URI_MATCHER_CODE:
                if (values.containsKey(COLUMN_LOCALE) == false) {
                    throw new IllegalArgumentException("Locale required");
                }
                if (values.containsKey(COLUMN_RES_ID) == false) {
                    throw new IllegalArgumentException("Resource id required");
                }
                if (values.containsKey(COLUMN_PLURAL) == false) {
                    values.put(COLUMN_PLURAL, "");
                }
                // The plural text defaults to empty, while resource id and quantity have no
                // default and throw when absent.
                if (values.containsKey(COLUMN_QTY) == false) {
                    throw new IllegalArgumentException("Quantity required");
                }
                locale = values.getAsString(COLUMN_LOCALE);

                resId = values.getAsInteger(COLUMN_RES_ID);
                value = values.getAsString(COLUMN_PLURAL);
                int quantity = values.getAsInteger(COLUMN_QTY);

                localeId = lookupLocaleId(db, locale);
                values.remove(COLUMN_LOCALE);
                values.put(COLUMN_LOCALE_ID, localeId);

                statement = stmt;
                // Compiled once per match code with four placeholders, the fourth being quantity,
                // and cached in insertStatements like the strings insert.
                if (statement == null) {
                    StringBuilder sql = new StringBuilder();
                    sql.append("INSERT INTO ").append(TABLE_PLURALS).append('(');
                    sql.append(COLUMN_LOCALE_ID);
                    sql.append(',').append(COLUMN_RES_ID);
                    sql.append(',').append(COLUMN_PLURAL);
                    sql.append(',').append(COLUMN_QTY);
                    sql.append(") VALUES (?,?,?,?)");

                    statement = db.compileStatement(sql.toString());
                    insertStatements.put(matchCode, statement);
                }

                statement.bindLong(1, localeId);
                statement.bindLong(2, resId);
                statement.bindString(3, value);
                statement.bindLong(4, quantity);
                rowId = statement.executeInsert();

                if (rowId > 0) {
                    Uri.Builder builder = PluralsUris.ALL_URI.buildUpon();
                    builder.appendEncodedPath(locale);
                    ContentUris.appendId(builder, quantity);
                    ContentUris.appendId(builder, resId);

                    result = builder.build();
                }

                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Reached when the locale insert or a compiled insert returns an id that isn't positive.
        if (result == null) {
            throw new SQLException("Failed to insert row into " + uri);

        }

        // Observers are notified with the new row's URI rather than the URI passed in.
        getContext().getContentResolver().notifyChange(result, null);
        return result;
    }

    /**
     * Table URIs delete by the caller's selection alone. Every other code runs a DELETE whose
     * WHERE starts with placeholders from the path and gains " AND (selection)" when a selection
     * is given. On API levels below 11, count stays 0 even when rows are removed.
     */
    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        final List<String> pathSegments = uri.getPathSegments();
        final int matchCode = URI_MATCHER.match(uri);

        // Both caches are read before the switch, and each case fills them on first use.
        SQLiteStatement stmt = deleteStatements.get(matchCode);
        String sql = deleteSqlCache.get(matchCode);

        int count = 0;
        switch (matchCode) {
            case LOCALES_ALL_URI_MATCHER_CODE:
                count = db.delete(TABLE_LOCALES, selection, selectionArgs);
                break;

            case LOCALES_SINGLE_URI_MATCHER_CODE:
                long id = Long.valueOf(pathSegments.get(1));

                // The base SQL is built once for this code and cached as text, so it can also
                // prefix statements that add a caller selection.
                if (sql == null) {
                    sql = new StringBuilder().append("DELETE FROM ").append(TABLE_LOCALES).append(" WHERE (")
                            .append(COLUMN_ID).append("=?)").toString();
                    deleteSqlCache.put(matchCode, sql);
                }

                // With no selection, the cached compiled statement is reused. With a selection,
                // the SQL differs, so a new statement is compiled for this call only and closed
                // after the switch.
                if (TextUtils.isEmpty(selection)) {
                    if (stmt == null) {
                        stmt = db.compileStatement(sql);
                        deleteStatements.put(matchCode, stmt);
                    }
                } else {
                    stmt = db.compileStatement(new StringBuilder().append(sql).append(" AND (").append(selection)
                            .append(')').toString());

                    // The id takes position 1, so caller arguments are bound from position 2
                    // onward. Positions are explicit, which is why the id can be bound after the
                    // loop.
                    for (int i = 0, len = selectionArgs.length, p = 2; i < len; i++, p++) { // binds begin at 1
                        stmt.bindString(p, selectionArgs[i]);
                    }
                }
                // Rebinding position 1 replaces whatever value an earlier call left on the cached
                // statement.
                stmt.bindLong(1, id);

                // executeUpdateDelete exists from API 11. On older levels, execute() removes the
                // rows but reports no count.
                if (Build.VERSION.SDK_INT < 11) {
                    stmt.execute();
                } else {
                    count = stmt.executeUpdateDelete();
                }
                break;

            case LOCALES_SINGLE_LOCALE_URI_MATCHER_CODE:
                String locale = pathSegments.get(1);

                if (sql == null) {
                    StringBuilder rawSql = new StringBuilder();
                    rawSql.append("DELETE FROM ").append(TABLE_LOCALES);
                    rawSql.append(" WHERE ");
                    // appendLocaleClause adds three placeholders, which bindLocaleArgs fills at
                    // positions 1-3.
                    appendLocaleClause(rawSql);
                    sql = rawSql.toString();
                    deleteSqlCache.put(matchCode, sql);
                }

                if (TextUtils.isEmpty(selection)) {
                    if (stmt == null) {
                        stmt = db.compileStatement(sql);
                        deleteStatements.put(matchCode, stmt);
                    }
                } else {
                    stmt = db.compileStatement(new StringBuilder().append(sql).append(" AND (").append(selection)
                            .append(')').toString());

                    // The three locale placeholders come first, so caller arguments start at
                    // position 4.
                    for (int i = 0, len = selectionArgs.length, p = 4; i < len; i++, p++) { // binds begin at 1
                        stmt.bindString(p, selectionArgs[i]);
                    }
                }

                bindLocaleArgs(stmt, locale);
                if (Build.VERSION.SDK_INT < 11) {
                    stmt.execute();
                } else {
                    count = stmt.executeUpdateDelete();
                }

                break;

            case STRINGS_ALL_URI_MATCHER_CODE:
                count = db.delete(TABLE_STRINGS, selection, selectionArgs);
                break;

            case STRINGS_RES_URI_MATCHER_CODE:
                int resId = Integer.valueOf(pathSegments.get(1));

                if (sql == null) {
                    // The resource id takes the only placeholder in the base SQL, so caller
                    // arguments begin at 2.
                    sql = new StringBuilder().append("DELETE FROM ").append(TABLE_STRINGS).append(" WHERE (")
                            .append(COLUMN_RES_ID).append("=?)").toString();
                    deleteSqlCache.put(matchCode, sql);
                }

                if (TextUtils.isEmpty(selection)) {
                    if (stmt == null) {
                        stmt = db.compileStatement(sql);
                        deleteStatements.put(matchCode, stmt);
                    }
                } else {
                    stmt = db.compileStatement(new StringBuilder().append(sql).append(" AND (").append(selection)
                            .append(')').toString());

                    for (int i = 0, len = selectionArgs.length, p = 2; i < len; i++, p++) { // binds begin at 1
                        stmt.bindString(p, selectionArgs[i]);
                    }
                }
                stmt.bindLong(1, resId);

                if (Build.VERSION.SDK_INT < 11) {
                    stmt.execute();
                } else {
                    count = stmt.executeUpdateDelete();
                }
                break;

            case STRINGS_ALL_LOCALES_URI_MATCHER_CODE:
                locale = pathSegments.get(1);

                if (sql == null) {
                    StringBuilder rawSql = new StringBuilder();
                    rawSql.append("DELETE FROM ").append(TABLE_STRINGS);
                    rawSql.append(" WHERE (");
                    // Deletes strings whose locale_id is among the ids of locale rows matching the
                    // tag, language_country or language. For example, with en_US parsed to en and
                    // US, the subquery looks for en_US, en_US and en.
                    rawSql.append(COLUMN_LOCALE_ID).append(" IN (SELECT ").append(COLUMN_ID);
                    rawSql.append(" FROM ").append(TABLE_LOCALES);
                    rawSql.append(" WHERE ");
                    appendLocaleClause(rawSql);
                    rawSql.append(')').append(')');
                    sql = rawSql.toString();
                    deleteSqlCache.put(matchCode, sql);
                }

                if (TextUtils.isEmpty(selection)) {
                    if (stmt == null) {
                        stmt = db.compileStatement(sql);
                        deleteStatements.put(matchCode, stmt);
                    }
                } else {
                    stmt = db.compileStatement(new StringBuilder().append(sql).append(" AND (").append(selection)
                            .append(')').toString());

                    for (int i = 0, len = selectionArgs.length, p = 4; i < len; i++, p++) { // binds begin at 1
                        stmt.bindString(p, selectionArgs[i]);
                    }
                }

                bindLocaleArgs(stmt, locale);
                if (Build.VERSION.SDK_INT < 11) {
                    stmt.execute();
                } else {
                    count = stmt.executeUpdateDelete();
                }
                break;

            case STRINGS_SINGLE_LOCALE_URI_MATCHER_CODE:
                locale = pathSegments.get(1);
                resId = Integer.valueOf(pathSegments.get(2));

                if (sql == null) {
                    StringBuilder rawSql = new StringBuilder();
                    rawSql.append("DELETE FROM ").append(TABLE_STRINGS);
                    rawSql.append(" WHERE (");
                    rawSql.append(COLUMN_LOCALE_ID).append(" IN (SELECT ").append(COLUMN_ID);
                    rawSql.append(" FROM ").append(TABLE_LOCALES);
                    rawSql.append(" WHERE ");
                    appendLocaleClause(rawSql);
                    rawSql.append(')').append(')');
                    // Locale placeholders take positions 1-3 and res_id takes 4, so resId is bound
                    // at 4 and caller arguments begin at 5.
                    rawSql.append(" AND (").append(COLUMN_RES_ID).append("=?)");
                    sql = rawSql.toString();
                    deleteSqlCache.put(matchCode, sql);
                }

                if (TextUtils.isEmpty(selection)) {
                    if (stmt == null) {
                        stmt = db.compileStatement(sql);
                        deleteStatements.put(matchCode, stmt);
                    }
                } else {
                    stmt = db.compileStatement(new StringBuilder().append(sql).append(" AND (").append(selection)
                            .append(')').toString());

                    for (int i = 0, len = selectionArgs.length, p = 5; i < len; i++, p++) { // binds begin at 1
                        stmt.bindString(p, selectionArgs[i]);
                    }
                }

                bindLocaleArgs(stmt, locale);
                stmt.bindLong(4, resId);
                if (Build.VERSION.SDK_INT < 11) {
                    stmt.execute();
                } else {
                    count = stmt.executeUpdateDelete();
                }
                break;

            case PLURALS_ALL_URI_MATCHER_CODE:
                count = db.delete(TABLE_PLURALS, selection, selectionArgs);
                break;

            case PLURALS_SINGLE_QUANTITY_URI_MATCHER_CODE:
                resId = Integer.valueOf(pathSegments.get(1));
                int quantity = Integer.valueOf(pathSegments.get(2));

                if (sql == null) {
                    sql = new StringBuilder().append("DELETE FROM ").append(TABLE_PLURALS).append(" WHERE (")
                            .append(COLUMN_QTY).append("=?)").append(" AND (").append(COLUMN_RES_ID).append("=?)")
                            .toString();
                    deleteSqlCache.put(matchCode, sql);
                }

                if (TextUtils.isEmpty(selection)) {
                    if (stmt == null) {
                        stmt = db.compileStatement(sql);
                        deleteStatements.put(matchCode, stmt);
                    }
                } else {
                    stmt = db.compileStatement(new StringBuilder().append(sql).append(" AND (").append(selection)
                            .append(')').toString());

                    // The base SQL holds two numeric placeholders, so caller arguments start at
                    // position 3.
                    for (int i = 0, len = selectionArgs.length, p = 3; i < len; i++, p++) { // binds begin at 1
                        stmt.bindString(p, selectionArgs[i]);
                    }
                }
                stmt.bindLong(1, resId);
                stmt.bindLong(2, quantity);

                if (Build.VERSION.SDK_INT < 11) {
                    stmt.execute();
                } else {
                    count = stmt.executeUpdateDelete();
                }
                break;

            case PLURALS_ALL_LOCALES_URI_MATCHER_CODE:
                locale = pathSegments.get(1);

                if (sql == null) {
                    StringBuilder rawSql = new StringBuilder();
                    rawSql.append("DELETE FROM ").append(TABLE_PLURALS);
                    rawSql.append(" WHERE (");
                    // Same subquery shape as the strings delete, applied to plurals through their
                    // locale_id.
                    rawSql.append(COLUMN_LOCALE_ID).append(" IN (SELECT ").append(COLUMN_ID);
                    rawSql.append(" FROM ").append(TABLE_LOCALES);
                    rawSql.append(" WHERE ");
                    appendLocaleClause(rawSql);
                    rawSql.append(')').append(')');
                    sql = rawSql.toString();
                    deleteSqlCache.put(matchCode, sql);
                }

                if (TextUtils.isEmpty(selection)) {
                    if (stmt == null) {
                        stmt = db.compileStatement(sql);
                        deleteStatements.put(matchCode, stmt);
                    }
                } else {
                    stmt = db.compileStatement(new StringBuilder().append(sql).append(" AND (").append(selection)
                            .append(')').toString());

                    for (int i = 0, len = selectionArgs.length, p = 4; i < len; i++, p++) { // binds begin at 1
                        stmt.bindString(p, selectionArgs[i]);
                    }
                }

                bindLocaleArgs(stmt, locale);
                if (Build.VERSION.SDK_INT < 11) {
                    stmt.execute();
                } else {
                    count = stmt.executeUpdateDelete();
                }
                break;

            case PLURALS_SINGLE_LOCALE_URI_MATCHER_CODE:
                locale = pathSegments.get(1);
                resId = Integer.valueOf(pathSegments.get(2));
                quantity = Integer.valueOf(pathSegments.get(3));

                if (sql == null) {
                    StringBuilder rawSql = new StringBuilder();
                    rawSql.append("DELETE FROM ").append(TABLE_PLURALS);
                    rawSql.append(" WHERE (");
                    rawSql.append(COLUMN_LOCALE_ID).append(" IN (SELECT ").append(COLUMN_ID);
                    rawSql.append(" FROM ").append(TABLE_LOCALES);
                    rawSql.append(" WHERE ");
                    appendLocaleClause(rawSql);
                    rawSql.append(')').append(')');
                    rawSql.append(" AND (").append(COLUMN_QTY).append("=?)");
                    rawSql.append(" AND (").append(COLUMN_RES_ID).append("=?)");
                    sql = rawSql.toString();
                    deleteSqlCache.put(matchCode, sql);
                }

                if (TextUtils.isEmpty(selection)) {
                    if (stmt == null) {
                        stmt = db.compileStatement(sql);
                        deleteStatements.put(matchCode, stmt);
                    }
                } else {
                    stmt = db.compileStatement(new StringBuilder().append(sql).append(" AND (").append(selection)
                            .append(')').toString());

                    // Three locale placeholders and two numeric ones come first, so caller
                    // arguments start at position 6.
                    for (int i = 0, len = selectionArgs.length, p = 6; i < len; i++, p++) { // binds begin at 1
                        stmt.bindString(p, selectionArgs[i]);
                    }
                }

                bindLocaleArgs(stmt, locale);
                stmt.bindLong(4, resId);
                stmt.bindLong(5, quantity);
                if (Build.VERSION.SDK_INT < 11) {
                    stmt.execute();
                } else {
                    count = stmt.executeUpdateDelete();
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Closes only a statement compiled for this call; the cached statement for the match code
        // stays open for reuse. For the table URIs, stmt is null because nothing was ever cached
        // under their codes.
        if (stmt != null && stmt != deleteStatements.get(matchCode)) {
            stmt.close();
        }

        // Notifies on the requested URI even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Uses no cached statements and is not synchronized. Each case builds a selection string and
     * hands it to SQLiteDatabase.update, with the path-derived arguments placed ahead of the
     * caller's.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        final List<String> pathSegments = uri.getPathSegments();
        final int matchCode = URI_MATCHER.match(uri);

        int count = 0;

        StringBuilder selectionBuilder;
        switch (matchCode) {
            case LOCALES_ALL_URI_MATCHER_CODE:
                count = db.update(TABLE_LOCALES, values, selection, selectionArgs);
                break;

            case LOCALES_SINGLE_URI_MATCHER_CODE:
                String id = pathSegments.get(1);

                selectionBuilder = new StringBuilder();
                // The id segment is written into the SQL text rather than bound. The locales/#
                // pattern matches only digit segments, so this text is numeric.
                selectionBuilder.append('(').append(COLUMN_ID).append('=').append(id).append(')');

                if (!TextUtils.isEmpty(selection)) {
                    selectionBuilder.append(" AND (").append(selection).append(')');
                }

                // Caller arguments pass through unchanged, since the id adds no placeholder.
                count = db.update(TABLE_LOCALES, values, selectionBuilder.toString(), selectionArgs);

                break;

            case LOCALES_SINGLE_LOCALE_URI_MATCHER_CODE:
                String locale = pathSegments.get(1);

                selectionBuilder = new StringBuilder();
                // Matches only the exact locale text from the path, with no language_country or
                // language fallback and no null match.
                selectionBuilder.append('(').append(COLUMN_LOCALE).append("=?)");

                if (!TextUtils.isEmpty(selection)) {
                    selectionBuilder.append(" AND (").append(selection).append(')');
                }

                // The locale comes first because its placeholder precedes the caller's selection.
                selectionArgs = ArrayUtils.concat(new String[] { locale }, selectionArgs);
                count = db.update(TABLE_LOCALES, values, selectionBuilder.toString(), selectionArgs);

                break;

            case STRINGS_ALL_URI_MATCHER_CODE:
                count = db.update(TABLE_STRINGS, values, selection, selectionArgs);
                break;


            case STRINGS_RES_URI_MATCHER_CODE:
                String resId = pathSegments.get(1);

                selectionBuilder = new StringBuilder();
                selectionBuilder.append('(').append(COLUMN_RES_ID).append("=?)");

                if (!TextUtils.isEmpty(selection)) {
                    selectionBuilder.append(" AND (").append(selection).append(')');
                }

                selectionArgs = ArrayUtils.concat(new String[] { resId }, selectionArgs);
                count = db.update(TABLE_STRINGS, values, selectionBuilder.toString(), selectionArgs);

                break;

            case STRINGS_ALL_LOCALES_URI_MATCHER_CODE:
                locale = pathSegments.get(1);

                selectionBuilder = new StringBuilder();
                // appendLocaleSubquery limits locale_id to ids of locale rows matching any of
                // three tags or having a null locale. Its three placeholders take the locale,
                // language_country and language, in that order.
                appendLocaleSubquery(selectionBuilder, COLUMN_LOCALE_ID);

                if (!TextUtils.isEmpty(selection)) {
                    selectionBuilder.append(" AND (").append(selection).append(')');
                }

                Locale pl = LocaleUtil.parseLocale(locale);
                String language = pl.getLanguage();
                selectionArgs = ArrayUtils.concat(new String[] { locale, (language + "_" + pl.getCountry()), language },
                        selectionArgs);

                count = db.update(TABLE_STRINGS, values, selectionBuilder.toString(), selectionArgs);
                break;

            case STRINGS_SINGLE_LOCALE_URI_MATCHER_CODE:
                locale = pathSegments.get(1);
                resId = pathSegments.get(2);

                pl = LocaleUtil.parseLocale(locale);
                selectionBuilder = new StringBuilder();
                appendLocaleSubquery(selectionBuilder, COLUMN_LOCALE_ID);
                // The res_id placeholder is the fourth in the string, so resId follows the three
                // locale arguments.
                selectionBuilder.append(" AND (").append(COLUMN_RES_ID).append("=?)");

                if (!TextUtils.isEmpty(selection)) {
                    selectionBuilder.append(" AND (").append(selection).append(')');
                }

                language = pl.getLanguage();
                selectionArgs = ArrayUtils.concat(new String[] { locale, (language + "_" + pl.getCountry()), language, resId },
                        selectionArgs);

                count = db.update(TABLE_STRINGS, values, selectionBuilder.toString(), selectionArgs);
                break;
                
            case PLURALS_ALL_URI_MATCHER_CODE:
                count = db.update(TABLE_PLURALS, values, selection, selectionArgs);
                break;
                
            case PLURALS_SINGLE_QUANTITY_URI_MATCHER_CODE:
                String qty = pathSegments.get(1);
                resId = pathSegments.get(2);

                selectionBuilder = new StringBuilder();
                // Segment 1 is read as the quantity and segment 2 as the resource id, and they are
                // passed in that order to the quantity and res_id tests.
                selectionBuilder.append('(').append(COLUMN_QTY).append("=?)");
                selectionBuilder.append(" AND (").append(COLUMN_RES_ID).append("=?)");

                if (!TextUtils.isEmpty(selection)) {
                    selectionBuilder.append(" AND (").append(selection).append(')');
                }

                selectionArgs = ArrayUtils.concat(new String[] { qty, resId }, selectionArgs);
                count = db.update(TABLE_PLURALS, values, selectionBuilder.toString(), selectionArgs);

                break;
            case PLURALS_ALL_LOCALES_URI_MATCHER_CODE:
                locale = pathSegments.get(1);

                selectionBuilder = new StringBuilder();
                // Same subquery as for strings, applied to plurals through their locale_id.
                appendLocaleSubquery(selectionBuilder, COLUMN_LOCALE_ID);

                if (!TextUtils.isEmpty(selection)) {
                    selectionBuilder.append(" AND (").append(selection).append(')');
                }

                pl = LocaleUtil.parseLocale(locale);
                language = pl.getLanguage();
                selectionArgs = ArrayUtils.concat(new String[] { locale, (language + "_" + pl.getCountry()), language },
                        selectionArgs);

                count = db.update(TABLE_PLURALS, values, selectionBuilder.toString(), selectionArgs);
                break;

            case PLURALS_SINGLE_LOCALE_URI_MATCHER_CODE:
                locale = pathSegments.get(1);
                resId = pathSegments.get(2);
                qty = pathSegments.get(3);

                pl = LocaleUtil.parseLocale(locale);
                selectionBuilder = new StringBuilder();
                appendLocaleSubquery(selectionBuilder, COLUMN_LOCALE_ID);
                selectionBuilder.append(" AND (").append(COLUMN_QTY).append("=?)");
                selectionBuilder.append(" AND (").append(COLUMN_RES_ID).append("=?)");

                if (!TextUtils.isEmpty(selection)) {
                    selectionBuilder.append(" AND (").append(selection).append(')');
                }

                language = pl.getLanguage();
                selectionArgs = ArrayUtils.concat(new String[] { locale, (language + "_" + pl.getCountry()), language, resId, qty },
                        selectionArgs);

                count = db.update(TABLE_PLURALS, values, selectionBuilder.toString(), selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies on the requested URI whatever the count.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Appends ((locales.locale=?) OR (locales.locale=?) OR (locales.locale=?) OR (locales.locale
     * IS NULL)), which consumes three bind arguments. Callers then append " AND ..." for further
     * conditions. The null branch lets rows with a null locale pass every filtered query.
     */
    private static void appendLocaleFilter(SQLiteQueryBuilder qb) {
        qb.appendWhere("(");
        qb.appendWhere("(" + TABLE_LOCALES + "." + COLUMN_LOCALE + "=?");
        qb.appendWhere(") OR ");
        qb.appendWhere("(" + TABLE_LOCALES + "." + COLUMN_LOCALE + "=?");
        qb.appendWhere(") OR ");
        qb.appendWhere("(" + TABLE_LOCALES + "." + COLUMN_LOCALE + "=?");
        qb.appendWhere(") OR ");
        qb.appendWhere("(" + TABLE_LOCALES + "." + COLUMN_LOCALE + " IS NULL)");
        qb.appendWhere(")");
    }

    /**
     * Builds ((locales.locale=?) OR (locales.locale=?) OR (locales.locale=?)) for the DELETE
     * statements, and bindLocaleArgs fills positions 1-3. There is no null branch, so a locale row
     * stored with a null locale is not matched by these deletes.
     */
    private static void appendLocaleClause(StringBuilder sb) {
        sb.append('(');
        sb.append("(").append(TABLE_LOCALES).append('.').append(COLUMN_LOCALE).append("=?");
        sb.append(") OR ");
        sb.append("(").append(TABLE_LOCALES).append('.').append(COLUMN_LOCALE).append("=?");
        sb.append(") OR ");
        sb.append("(").append(TABLE_LOCALES).append('.').append(COLUMN_LOCALE).append("=?");
        sb.append(')');
        sb.append(')');
    }

    /**
     * Produces (<col> IN (SELECT _id FROM locales WHERE ((locale=?) OR (locale=?) OR (locale=?) OR
     * (locale IS NULL)))). The inner column needs no table prefix because the subquery reads only
     * locales.
     */
    private static void appendLocaleSubquery(StringBuilder sb, String foreignKeyCol) {
        sb.append('(').append(foreignKeyCol).append(" IN (SELECT ").append(COLUMN_ID).append(" FROM ")
                .append(TABLE_LOCALES).append(" WHERE (");
        sb.append("(").append(COLUMN_LOCALE).append("=?");
        sb.append(") OR ");
        sb.append("(").append(COLUMN_LOCALE).append("=?");
        sb.append(") OR ");
        sb.append("(").append(COLUMN_LOCALE).append("=?");
        sb.append(") OR ");
        sb.append('(').append(COLUMN_LOCALE).append(" IS NULL)");
        sb.append(')');
        sb.append(')');
        sb.append(')');
    }

    /**
     * Fills positions 1-3 in the order every locale clause lays out its placeholders: the tag as
     * given, language_country, then the bare language. If the tag parses to language de with an
     * empty country, the second value is de_.
     */
    private static void bindLocaleArgs(SQLiteStatement stmt, String locale) {
        Locale pl = LocaleUtil.parseLocale(locale);
        String language = pl.getLanguage();

        stmt.bindString(1, locale);
        stmt.bindString(2, (language + "_" + pl.getCountry()));
        stmt.bindString(3, language);
    }

    /**
     * Tries the tag, then language_country, then the bare language, and returns the first nonzero
     * _id it finds, or 0 when none matches. Zero works as "not found" because the ids it looks up
     * are positive. If several rows share a tag, only the first row returned is used.
     */
    private long lookupLocaleId(SQLiteDatabase db, String locale) {
        long result = 0;

        String[] args = new String[1];
        SQLiteStatement stmt = localeIdStatement;
        // Compiled once and rebound on each lookup. Reuse across threads relies on callers holding
        // the provider lock, as insert and bulkInsert do.
        if (stmt == null) {
            String sql = "SELECT " + COLUMN_ID + " FROM " + TABLE_LOCALES + " WHERE " + COLUMN_LOCALE + "=?";
            stmt = localeIdStatement = db.compileStatement(sql);
        }

        args[0] = locale;
        result = longForQuery(stmt, args);
        if (result == 0) {
            Locale pl = LocaleUtil.parseLocale(locale);
            String language = pl.getLanguage();

            args[0] = language + "_" + pl.getCountry();
            result = longForQuery(stmt, args);
            if (result == 0) {
                args[0] = language;
                result = longForQuery(stmt, args);
                if (result == 0) {
                    result = 0;
                }
            }
        }

        return result;
    }

    /**
     * The statement's single value, or 0 when it finds no row.
     */
    private static long longForQuery(SQLiteStatement stmt, String[] args) {
        // DatabaseUtils.longForQuery binds the arguments and reads one long value. When the query
        // yields no row, it throws SQLiteDoneException, and that case becomes 0 here.
        try {
            return DatabaseUtils.longForQuery(stmt, args);
        } catch (SQLiteDoneException e) {
            return 0;
        }
    }

    /**
     * Wraps the default bulkInsert, which calls insert once per ContentValues, in a single
     * transaction so all the rows commit together. If any insert throws, setTransactionSuccessful
     * is skipped and endTransaction rolls the whole batch back. Each successful insert still sends
     * its own change notification.
     */
    @Override
    public synchronized int bulkInsert(Uri uri, ContentValues[] values) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        int result = 0;

        try {
            db.beginTransaction();

            result = super.bulkInsert(uri, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return result;
    }
}
