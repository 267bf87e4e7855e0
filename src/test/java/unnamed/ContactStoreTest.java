package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final String f = AppUtils.getSeparator(1);

    @Test
    public void savesUpdatesAndSoftDeletes() {
        SqliteContactStore store = new SqliteContactStore(context);
        String[] cols = {"FullName", "MobileTelephoneNumber", "UID"};
        String id = store.saveRecord(cols, new String[]{"'Ann Lee'", "'123'", "'u1'"}, null);
        store.saveRecord(cols, new String[]{"'Ann Smith'", "'456'", "'u2'"}, id);
        assertEquals("Ann Smith" + f + "456" + f + "u1", store.queryToText("select FullName,MobileTelephoneNumber,UID from main where ROWID=" + id));
        store.markDeleted(id);
        assertEquals("", store.queryToText("select ROWID from main where DeletedTime=''"));
    }

    @Test
    public void exportedVCardReadsBack() {
        SqliteContactStore store = new SqliteContactStore(context);
        String[] names = store.getFieldNames();
        String[] vals = new String[names.length];
        int[] filled = {39, 34, 22, 7, 8, 5, 43, 16, 28, 4, 18, 30, 37, 10, 35, 11, 12, 13, 14, 15, 23, 27, 55, 59};
        for (int i : filled) vals[i] = "'v" + i + "'";
        String id = store.saveRecord(names, vals.clone(), null);
        String[] back = store.parseVCard(store.exportVCard(id));
        for (int i : filled) assertEquals("field " + i, "v" + i, back[i]);
    }

    @Test
    public void importsPhoneContacts() {
        Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
        SqliteContactStore store = new SqliteContactStore(context);
        store.execute("insert into main (FullName,Type,DeletedTime) values ('Friends',9,'2024-01-01 00:00:00')");
        assertEquals(1, store.importContacts(context, false, true, false));
        assertEquals("Ann Lee" + f + "123-4" + f + "77" + f + "Friends" + f, store.queryToText(
                "select c.FullName,c.MobileTelephoneNumber,c.QQ,g.FullName,g.DeletedTime from main c join main g on g.ROWID=c.Parent where c.Type=0"));
    }

    @Test
    public void importedFileReadsBack() throws Exception {
        File file = new File(context.getCacheDir(), "a.jpg");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        EventLoader loader = new EventLoader(context);
        loader.createTable();
        String[] items = loader.importFile(file.getPath()).split("[?]")[0].split(",");
        assertArrayEquals(new byte[]{1, 2, 3}, loader.readFile(items[2]));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(loader.getFilePath(items[0], items[2], 3)).toPath()));
    }

    /** The phone's contacts provider: one group, two contacts with the same e-mail in other case. */
    public static class PhoneContacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String path = uri.getPath();
            if (path.equals("/groups")) return rows(new String[]{"_id", "title"}, new Object[]{7, "Friends"});
            if (path.equals("/contacts")) return rows(new String[]{"_id"}, new Object[]{"1"}, new Object[]{"2"});
            String item = "vnd.android.cursor.item/";
            if (path.equals("/contacts/1/data")) return rows(new String[]{"data1", "mimetype", "data2", "data5"},
                    new Object[]{"Ann Lee", item + "name", null, null}, new Object[]{"123-4", item + "phone_v2", 2, null},
                    new Object[]{"Ann@Mail.com", item + "email_v2", 1, null}, new Object[]{"77", item + "im", 3, 4},
                    new Object[]{"7", item + "group_membership", null, null});
            return rows(new String[]{"data1", "mimetype", "data2", "data5"},
                    new Object[]{"Ann Twin", item + "name", null, null}, new Object[]{"ann@mail.com", item + "email_v2", 1, null});
        }

        private static Cursor rows(String[] columns, Object[]... rows) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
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
}
