/* Stands for the device's contacts provider (ContactsContract), in memory; each raw contact is one contact. */
package stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DeviceContactsProvider extends ContentProvider {
    private final List<ContentValues> groups = new ArrayList<>();
    private final List<ContentValues> data = new ArrayList<>();

    /** Inserts a contact's data row: kind ("name", "im"...), data1, data2, data5. */
    public static void add(Context context, int contact, String kind, String data1, int... more) {
        ContentValues row = new ContentValues();
        row.put("raw_contact_id", contact);
        row.put("mimetype", "vnd.android.cursor.item/" + kind);
        row.put("data1", data1);
        for (int i = 0; i < more.length; i++)
            row.put(i == 0 ? "data2" : "data5", more[i]);
        context.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), row);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<ContentValues> table = uri.getPath().equals("/groups") ? groups : data;
        table.add(values);
        values.put("_id", table.size());
        return Uri.withAppendedPath(uri, "" + table.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        List<ContentValues> rows = path.get(0).equals("groups") ? groups : new ArrayList<>();
        // Selection, its arguments and sort order are ignored here, unlike the real contacts
        // provider, which filters and sorts by them.
        if (rows != groups) for (ContentValues row : data) {
            ContentValues contact = new ContentValues();
            contact.put("_id", row.getAsString("raw_contact_id"));
            if (path.size() == 1 && !rows.contains(contact)) rows.add(contact);
            else if (path.size() > 1 && contact.get("_id").equals(path.get(1))) rows.add(row);
        }
        // A null projection gives only _id and title here, whereas the real provider returns all
        // columns.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{"_id", "title"});
        for (ContentValues row : rows)
            cursor.addRow(Arrays.stream(cursor.getColumnNames()).map(row::get).toArray());
        return cursor;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
