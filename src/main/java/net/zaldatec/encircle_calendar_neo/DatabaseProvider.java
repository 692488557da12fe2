/*
 * Serves read-only queries on two tables of the app's database through content URIs. The static
 * UriMatcher maps the paths T_CIRCLE and T_NOTIFICATION under AUTHORITY to codes 1 and 2. query
 * turns the code back into a table name and runs the caller's projection, selection and sort order
 * on the shared helper's readable database. Any other path gets null, and insert, delete and
 * update always throw, so no row can be changed through this provider.
 */
package net.zaldatec.encircle_calendar_neo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import app.storage.CalendarDatabaseHelper;

/**
 * Read-only access to T_CIRCLE and T_NOTIFICATION for net.zaldatec.encircle_calendar, which reads
 * them through the URI grants of ActivityMain and ReceiverBoot.
 */
public final class DatabaseProvider extends ContentProvider {

    public static final String AUTHORITY = "net.zaldatec.encircle_calendar_neo.APP_DATABASE";

    /**
     * NO_MATCH makes match return -1 for every URI not added below, and query's default branch
     * turns that into null.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "T_CIRCLE", 1);
        MATCHER.addURI(AUTHORITY, "T_NOTIFICATION", 2);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        switch (MATCHER.match(uri)) {
            case 1:
                table = "T_CIRCLE";
                break;
            case 2:
                table = "T_NOTIFICATION";
                break;
            default:
                // 他のパスは読ませない
                return null;
        }
        // Only the table name comes from the URI; grouping and having are passed as null, and
        // everything else is the caller's.
        return CalendarDatabaseHelper.getInstance(getContext()).getReadableDatabase()
                .query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for either path.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}
