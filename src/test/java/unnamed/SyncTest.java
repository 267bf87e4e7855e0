/*
 * Runs the app's sync end to end between two separate data sets in one process, against stub
 * servers on loopback: an own server found through a lookup page, and a cloud service that signs
 * accounts in. Each test fills data set a, syncs a and then b, and checks b's stores. It then
 * edits on one side and syncs both ways to see the change arrive. dataSet gives each side its own
 * databases, preferences and files directory, so a and b act as two devices that share the
 * servers. The cloud stub's membership set is static, so a grant stays in force for later tests in
 * the same JVM.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.telsanor.winpim.MyApplication;

import stubs.CloudServer;
import stubs.OwnServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    /**
     * The separator queryToText puts between the fields of one row, used to build expected results
     * that span several columns.
     */
    private final String f = AppUtils.getSeparator(1);
    private final AppUtils utils = new AppUtils();
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /** One app data set: its own databases, preferences and files, as on another device. */
    private static Context dataSet(String name) {
        // Only database, preference and files-directory lookups are renamed with the prefix; every
        // other Context call still reaches the shared application.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public SQLiteDatabase openOrCreateDatabase(String file, int mode, SQLiteDatabase.CursorFactory factory) {
                return super.openOrCreateDatabase(name + file, mode, factory);
            }

            @Override
            public SharedPreferences getSharedPreferences(String file, int mode) {
                return super.getSharedPreferences(name + file, mode);
            }

            @Override
            public File getFilesDir() {
                return new File(super.getFilesDir(), name);
            }
        };
    }

    /** Sockets the process holds open, read from its descriptors. */
    private static long openSockets() {
        // Reads where each descriptor under /proc/self/fd links to and counts the socket ones, so
        // it relies on that Linux directory.
        return Arrays.stream(new File("/proc/self/fd").listFiles()).filter(fd -> {
            try {
                return Files.readSymbolicLink(fd.toPath()).toString().startsWith("socket:");
            } catch (IOException e) {
                return false; // closed meanwhile
            }
        }).count();
    }

    @Test
    public void recordsGoThroughTheOwnServerToAFreshDataSetAndEditsComeBack() throws Exception {
        OwnServer own = new OwnServer(0, dir.newFolder("own"), "me:s3cret");
        // The own server runs on its own thread so it can answer while sync runs on the test
        // thread.
        new Thread(own).start();
        // The own server's settings file names the first custom contact field, which reaches b as
        // getCustomFieldNames()[1].
        Files.writeString(new File(dir.getRoot(), "own/settings.xml").toPath(), "<settings><fields><customfield1>Spouse</customfield1></fields></settings>");
        // Used here only as the lookup, on a free port picked through port 0. Asking
        // serverservice.aspx with this account's name and password returns the own server's
        // host:port followed by a carriage return. An unknown name or a wrong password returns
        // nothing.
        CloudServer lookup = new CloudServer(0, dir.newFolder("cloud"), "127.0.0.1:" + own.port(), "me@home.example:p&w");
        Context a = dataSet("a"), b = dataSet("b");
        for (Context c : new Context[]{a, b}) {
            // The ip value is the same name:password string the lookup holds as its account. Its
            // password contains an '&', and the stub splits fields on '&' before URL-decoding, so
            // the password only arrives whole if it is encoded. The name and pwd2 match the own
            // server's user, and pwd2 is encrypted under utils.getKey().
            c.getSharedPreferences("server", 0).edit().putString("ip", "me@home.example:p&w").putString("name", "me")
                    .putString("pwd2", utils.encrypt(utils.getKey(), "s3cret")).commit();
            // Both sides ask the same lookup page, so both find the one own server.
            c.getSharedPreferences("settings", 0).edit().putString("lookupurl", "http://127.0.0.1:" + lookup.port() + "/serverservice.aspx").commit();
        }
        String t = "'2024-05-01 10:00:00'";
        new SqliteContactStore(a).saveRecord(new String[]{"FullName", "MODIFYTIME"}, new String[]{"'Ann Lee'", t}, null);
        CalendarStore calendar = new CalendarStore(a);
        calendar.createTable();
        calendar.saveRecord(new String[]{"Start", "End", "Subject", "MODIFYTIME"}, new String[]{"'2024-05-02 09:00'", "'2024-05-02 10:00'", "'Dentist'", t}, null);
        TaskDatabase tasks = new TaskDatabase(a);
        tasks.createTable();
        tasks.saveRecord(new String[]{"Subject", "MODIFYTIME"}, new String[]{"'Pay rent'", t}, null);
        NoteDatabase notes = new NoteDatabase(a);
        notes.createTable();
        // saveRecord returns the new row's id, which writeBody takes to attach the HTML body that
        // buildHtmlMime built.
        String note = notes.saveRecord(new String[]{"Subject", "BodyText", "MODIFYTIME"}, new String[]{"'Trip'", "'Pack bags'", t}, null);
        notes.writeBody(notes.buildHtmlMime("<p>Pack bags</p>", true, false), note, true);
        EventLoader files = new EventLoader(a);
        files.createTable();
        // The third argument is the key that readFile uses on b to look the content up.
        files.writeFile("/list.txt", "2024-05-01 10:00:00", "c0ffee", "bread, milk".getBytes());

        long sockets = openSockets();
        assertEquals(1, utils.sync(a, app).arg1);
        assertTrue(openSockets() - sockets < 10); // each request's connection is closed after its answer
        EventLoader filesB = new EventLoader(b);
        filesB.createTable();
        // b already holds a file of its own, so b's file table is not empty when a's file arrives.
        filesB.writeFile("/old.txt", "2024-04-01 10:00:00", "c0ffee12", "eggs".getBytes());
        assertEquals(1, utils.sync(b, app).arg1);

        SqliteContactStore contactsB = new SqliteContactStore(b);
        assertEquals("Ann Lee", contactsB.queryToText("select FullName from main"));
        // Index 1 is customfield1 from the settings.xml that the own server was given.
        assertEquals("Spouse", contactsB.getCustomFieldNames()[1]);
        assertEquals("Dentist", new CalendarStore(b).queryToText("select Subject from main"));
        TaskDatabase tasksB = new TaskDatabase(b);
        assertEquals("Pay rent", tasksB.queryToText("select Subject from main"));
        NoteDatabase notesB = new NoteDatabase(b);
        String noteB = notesB.queryToText("select ROWID from main where Subject='Trip'");
        assertTrue(notesB.parseBody(notesB.readBody(noteB), false).contains("<p>Pack bags</p>"));
        assertArrayEquals("bread, milk".getBytes(), filesB.readFile("c0ffee"));

        // Passing b's existing ROWID makes saveRecord change that row. b syncs first, so a
        // receives both of b's edits on its next sync.
        contactsB.saveRecord(new String[]{"FullName"}, new String[]{"'Ann Smith'"}, contactsB.queryToText("select ROWID from main"));
        // markDeleted leaves the row in place, and a is expected to keep the task as a row with a
        // non-empty DeletedTime.
        tasksB.markDeleted(tasksB.queryToText("select ROWID from main"));
        assertEquals(1, utils.sync(b, app).arg1);
        assertEquals(1, utils.sync(a, app).arg1);

        assertEquals("Ann Smith", new SqliteContactStore(a).queryToText("select FullName from main"));
        // length(DeletedTime)>0 gives 1 once a deletion time is set, so the expected row is the
        // subject, the separator and 1.
        assertEquals("Pay rent" + f + "1", new TaskDatabase(a).queryToText("select Subject,length(DeletedTime)>0 from main"));
        own.close();
        lookup.close();
    }

    @Test
    public void onlyAMemberSyncsThroughTheCloud() throws Exception {
        // No own server address and a single account. Every account signs in as not a member
        // (answer 4) until grantMembership is called.
        CloudServer cloud = new CloudServer(0, dir.newFolder("cloud"), "", "ann@home.example:pw");
        // The cloud address goes into the application's unprefixed settings preferences rather
        // than either data set's copy, so it is common to a and b.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("cloudurl", "http://127.0.0.1:" + cloud.port()).commit();
        Context a = dataSet("a"), b = dataSet("b");
        // Both data sets sign in as the same cloud account, with its password encrypted under
        // utils.getKey().
        for (Context c : new Context[]{a, b})
            c.getSharedPreferences("winpim.net", 0).edit().putString("name", "ann@home.example").putString("pwd2", utils.encrypt(utils.getKey(), "pw")).commit();
        String t = "'2024-05-01 10:00:00'";
        new SqliteContactStore(a).saveRecord(new String[]{"FullName", "UID", "MODIFYTIME"}, new String[]{"'Ann Lee'", "'" + utils.newUid() + "'", t}, null);
        new CalendarStore(a).saveRecord(new String[]{"Start", "End", "Subject", "UID", "MODIFYTIME"}, new String[]{"'2024-05-02 09:00'", "'2024-05-02 10:00'", "'Dentist'", "'" + utils.newUid() + "'", t}, null);
        TaskDatabase tasks = new TaskDatabase(a);
        tasks.createTable();
        tasks.saveRecord(new String[]{"Subject", "UID", "MODIFYTIME"}, new String[]{"'Pay rent'", "'" + utils.newUid() + "'", t}, null);
        NoteDatabase notes = new NoteDatabase(a);
        String note = notes.saveRecord(new String[]{"Subject", "BodyText", "UID", "MODIFYTIME"}, new String[]{"'Trip'", "'Pack bags'", "'" + utils.newUid() + "'", t}, null);
        notes.writeBody(notes.buildHtmlMime("<p>Pack bags</p>", true, false), note, true);

        // While the account is not a member, the stub answers every action but login with 403, and
        // sync reports 2. After the grant, a's sync reports 0, and b's sync, which receives the
        // records, reports 1.
        assertEquals(2, utils.sync(a, app).arg1);
        CloudServer.grantMembership("ann@home.example");
        assertEquals(0, utils.sync(a, app).arg1);
        assertEquals(1, utils.sync(b, app).arg1);

        assertEquals("Ann Lee", new SqliteContactStore(b).queryToText("select FullName from main"));
        assertEquals("Dentist", new CalendarStore(b).queryToText("select Subject from main"));
        assertEquals("Pay rent", new TaskDatabase(b).queryToText("select Subject from main"));
        NoteDatabase notesB = new NoteDatabase(b);
        String noteB = notesB.queryToText("select ROWID from main where Subject='Trip'");
        assertTrue(notesB.parseBody(notesB.readBody(noteB), false).contains("<p>Pack bags</p>"));

        // The rename is saved with a later MODIFYTIME and the note is then marked deleted on b. a
        // is expected to mark its own copy deleted as well.
        notesB.saveRecord(new String[]{"Subject", "MODIFYTIME"}, new String[]{"'Trip 2'", "'2024-06-01 10:00:00'"}, noteB);
        notesB.markDeleted(noteB);
        assertEquals(0, utils.sync(b, app).arg1);
        assertEquals(1, utils.sync(a, app).arg1);
        // notes is still bound to a and note is a's ROWID, so this reads a's copy after the sync.
        assertEquals("1", notes.queryToText("select length(DeletedTime)>0 from main where ROWID=" + note));
        cloud.close();
    }

    @Test
    public void subtasksKeepTheirParentsAndAnEntryLinkingAnUnsyncedContactComesThroughTheCloud() throws Exception {
        CloudServer cloud = new CloudServer(0, dir.newFolder("cloud"), "", "bob@home.example:pw");
        // Membership is granted before the first sync here, so no sync is refused.
        CloudServer.grantMembership("bob@home.example");
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putString("cloudurl", "http://127.0.0.1:" + cloud.port()).commit();
        Context a = dataSet("a"), b = dataSet("b");
        for (Context c : new Context[]{a, b})
            c.getSharedPreferences("winpim.net", 0).edit().putString("name", "bob@home.example").putString("pwd2", utils.encrypt(utils.getKey(), "pw"))
                    .putBoolean("SyncContacts", false).commit();
        String t = "'2024-05-01 10:00:00'";
        String contact = new SqliteContactStore(a).saveRecord(new String[]{"FullName", "UID", "MODIFYTIME"}, new String[]{"'Ann Lee'", "'" + utils.newUid() + "'", t}, null);
        CalendarStore calendar = new CalendarStore(a);
        // The entry's Contacts column holds a's local contact ROWID, which links to a record that
        // never syncs; the entry must still come through.
        String entry = calendar.saveRecord(new String[]{"Start", "End", "Subject", "Contacts", "UID", "MODIFYTIME"}, new String[]{"'2024-05-02 09:00'", "'2024-05-02 10:00'", "'Dentist'", "'" + contact + "'", "'" + utils.newUid() + "'", t}, null);
        TaskDatabase tasks = new TaskDatabase(a);
        tasks.createTable();
        tasks.saveRecord(new String[]{"Subject", "UID", "MODIFYTIME"}, new String[]{"'Pay rent'", "'" + utils.newUid() + "'", t}, null);
        // Home's UID is a prefix of Home office's UID, so finding parents by UID must match the
        // whole value, not its start.
        String home = tasks.saveRecord(new String[]{"Subject", "UID", "MODIFYTIME"}, new String[]{"'Home'", "'18f2c3a4b12'", t}, null);
        String office = tasks.saveRecord(new String[]{"Subject", "UID", "MODIFYTIME"}, new String[]{"'Home office'", "'18f2c3a4b123'", t}, null);
        // Parent gets the local ROWID unquoted; on b it must point to b's row for the same task.
        tasks.saveRecord(new String[]{"Subject", "Parent", "UID", "MODIFYTIME"}, new String[]{"'Desk'", office, "'" + utils.newUid() + "'", t}, null);
        tasks.saveRecord(new String[]{"Subject", "Parent", "UID", "MODIFYTIME"}, new String[]{"'Rake'", home, "'" + utils.newUid() + "'", t}, null);

        assertEquals(0, utils.sync(a, app).arg1);
        assertEquals(1, utils.sync(b, app).arg1);
        TaskDatabase tasksB = new TaskDatabase(b);
        // Both sides of the comparison use b's ROWIDs, so this passes only if each subtask's
        // Parent was remapped to b's copy of the right task.
        assertEquals(tasksB.queryToText("select ROWID from main where Subject='Home office'") + f + tasksB.queryToText("select ROWID from main where Subject='Home'"),
                tasksB.queryToText("select Parent from main where Subject='Desk'") + f + tasksB.queryToText("select Parent from main where Subject='Rake'"));

        Thread.sleep(1000); // the server keeps its change times in whole seconds
        // Changed on a after the pause, the entry gets a later change time on the server, so b's
        // next sync picks up the new subject.
        calendar.saveRecord(new String[]{"Subject", "MODIFYTIME"}, new String[]{"'Dentist at ten'", "'2024-06-01 10:00:00'"}, entry);
        assertEquals(0, utils.sync(a, app).arg1);
        assertEquals(1, utils.sync(b, app).arg1);
        assertEquals("Dentist at ten", new CalendarStore(b).queryToText("select Subject from main"));
        cloud.close();
    }
}
