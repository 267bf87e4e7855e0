/*
 * Stands for the device's calendar provider (CalendarContract): events inserted through the
 * ContentResolver are kept in memory and returned by query with the asked columns.
 */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class DeviceCalendarProvider extends ContentProvider {
    private final List<ContentValues> events = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        events.add(values);
        return Uri.withAppendedPath(uri, "" + events.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection and sort order are ignored here, unlike the real calendar provider, which
        // filters and sorts the events.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues event : events) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = event.get(projection[i]);
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing, unlike the real provider.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
