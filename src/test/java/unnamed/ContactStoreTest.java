package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static stubs.DeviceContactsProvider.add;

import android.content.ContentValues;
import android.content.Context;
import android.provider.ContactsContract;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceContactsProvider;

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
        Robolectric.setupContentProvider(DeviceContactsProvider.class, "com.android.contacts");
        ContentValues group = new ContentValues();
        group.put("title", "Friends");
        context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, group);
        add(context, 1, "name", "Ann Lee");
        add(context, 1, "phone_v2", "123-4", 2);
        add(context, 1, "email_v2", "Ann@Mail.com");
        add(context, 1, "im", "77", 3, 4);
        add(context, 1, "group_membership", "1");
        add(context, 2, "name", "Ann Twin");
        add(context, 2, "email_v2", "ann@mail.com");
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
}
