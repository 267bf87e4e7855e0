/*
 * Tests the notes tab of MainActivity, NoteReadActivity and TagsActivity against notes written
 * straight into NoteDatabase. The tab is opened by making it the default view. Filters are applied
 * by answering the started Groups activity with a parent, tag or diary extra. The list is compared
 * through the titles built from each row's time_loc field. Viewer checks cover fields, contact
 * links, an attachment stored with EventLoader, sharing, refreshing after an edit, and deleting.
 * The tags test covers which tags are offered, adding a new one, and finding the note under it.
 */
package com.telsanor.winpim;

import static com.telsanor.winpim.NoteEditTest.F;
import static com.telsanor.winpim.NoteEditTest.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.AppUtils;
import unnamed.EventLoader;
import unnamed.NoteDatabase;
import unnamed.NotesFragment;
import unnamed.SqliteContactStore;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NoteEditTest.Page.class)
public class NotesTest {
    final Context app = RuntimeEnvironment.getApplication();
    final NoteDatabase db = new NoteDatabase(app);

    String note(String subject, String parent, String tag, String date, String modified) {
        // Every note gets Type 3, a body of its subject plus " text", and one fixed CREATETIME, so
        // only MODIFYTIME sets them apart.
        return db.saveRecord("Subject,BodyText,Type,Parent,Tag,Date,MODIFYTIME,CREATETIME".split(","), new String[]{"'" + subject + "'",
                "'" + subject + " text'", "'3'", "'" + parent + "'", "'" + tag + "'", "'" + date + "'", "'" + modified + "'", "'2024-01-01'"}, null);
    }

    /** The notes tab of MainActivity, started as the default view. */
    NotesFragment notesTab() {
        // Committed before the activity is built, so MainActivity opens the notes tab, which the
        // cast relies on.
        app.getSharedPreferences("winpim.net", 0).edit().putInt("defaultview", 3).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return (NotesFragment) main.getFragmentManager().findFragmentById(R.id.body);
    }

    /** The titles the list shows. */
    static List<String> subjects(NotesFragment notes) {
        List<String> list = new ArrayList<>();
        for (Map<String, Object> row : notes.rows) {
            // time_loc holds fields joined by F. Fields 0 and 3 go to getTitle, which falls back
            // to the body for a note with no subject, as the plumber note shows.
            String[] fields = row.get("time_loc").toString().split(F);
            list.add(new AppUtils().getTitle(fields[0], fields[3]));
        }
        return list;
    }

    /** Groups, as the tab's title starts it, answers with one pick. */
    static void pick(NotesFragment notes, String key, String value) {
        Activity main = notes.getActivity();
        main.findViewById(R.id.lblInfo).performClick();
        Intent groups = shadowOf(main).getNextStartedActivity();
        assertEquals(Groups.class.getName(), groups.getComponent().getClassName());
        // The name is always Work, whatever the key, so the tab's title reads "Work (n)".
        shadowOf(main).receiveResult(groups, Activity.RESULT_OK, new Intent().putExtra(key, value).putExtra("name", "Work"));
    }

    @Test
    public void notesTabShowsGroupTagAndDiaryInOptionsOrderAndOpensNotes() {
        String work = db.saveRecord(new String[]{"Subject", "Type"}, new String[]{"'Work'", "'9'"}, null);
        note("Beta", work, ",plan,", "", "2024-01-03 10:00:00");
        note("Alpha", work, "", "", "2024-01-02 10:00:00");
        note("Gamma", "0", ",plan,", "2024-05-06", "2024-01-04 10:00:00");
        note("Delta", "0", "", "2023-05-01", "2024-01-05 10:00:00");
        NotesFragment notes = notesTab();
        MainActivity main = (MainActivity) notes.getActivity();
        // Before any pick, the list already holds only the two Work notes, the later-modified Beta
        // first.
        assertEquals("[Beta, Alpha]", subjects(notes).toString());

        pick(notes, "parent", work);
        assertEquals("Work (2)", ((TextView) main.findViewById(R.id.lblInfo)).getText().toString());
        main.NewItem(null);
        // A new note takes the chosen group as its parent.
        assertEquals(work, shadowOf(main).getNextStartedActivity().getStringExtra("parent"));
        note("apple pie", work, "", "", "2024-01-01 10:00:00");
        db.saveRecord("BodyText,Type,Parent,Date".split(","), new String[]{"'Call the plumber'", "'3'", "'" + work + "'", "''"}, null);
        app.getSharedPreferences("note", 0).edit().putInt("sort", 0).commit();
        main.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("noteorderchanged", "1"));
        // With sort 0, titles come out in name order ignoring case, so "apple pie" falls between
        // Alpha and Beta.
        assertEquals("[Alpha, apple pie, Beta, Call the plumber]", subjects(notes).toString());

        pick(notes, "tag", "plan");
        // A tag filter crosses groups, taking one note from Work and one from the top level.
        assertEquals("[Beta, Gamma]", subjects(notes).toString());
        pick(notes, "diary", "124_05");
        assertEquals("[Gamma]", subjects(notes).toString());
        pick(notes, "diary", "Y_2023");
        assertEquals("[Delta]", subjects(notes).toString());
        // An empty diary key lists every note that has a date.
        pick(notes, "diary", "");
        assertEquals("[Gamma, Delta]", subjects(notes).toString());
        main.NewItem(null);
        // Under a diary filter, a new note gets parent 0.
        assertEquals("0", shadowOf(main).getNextStartedActivity().getStringExtra("parent"));

        notes.listView.performItemClick(null, 1, 1);
        Intent read = shadowOf(main).getNextStartedActivity();
        assertEquals(NoteReadActivity.class.getName(), read.getComponent().getClassName());
        db.execute("update main set Subject='Delta 2' where Subject='Delta'");
        shadowOf(main).receiveResult(read, Activity.RESULT_OK, new Intent().putExtra("edit", "1"));
        // The "edit" result makes the tab reload, which picks up the renamed subject.
        assertEquals("[Gamma, Delta 2]", subjects(notes).toString());
    }

    @Test
    public void viewerShowsTheNoteWithLinksAndFindsEditsSharesAndDeletes() throws Exception {
        // Parent 4 is stored, so the link can be checked to pass the contact's parent along with
        // its id.
        String ann = new SqliteContactStore(app).saveRecord(new String[]{"FullName", "UID", "Parent"}, new String[]{"'Ann Lee'", "'u-ann'", "'4'"}, null);
        EventLoader files = new EventLoader(app);
        files.createTable();
        // Stores the attachment's bytes under its path, which the note's Attachments value points
        // to.
        files.writeFile("/doc.txt", "2024-01-01 00:00:00", "abc", new byte[]{7, 8});
        String id = db.saveRecord("Subject,BodyText,Type,Tag,Date,Contacts,Attachments".split(","),
                new String[]{"'Trip'", "'Look here'", "'3'", "',work,home,'", "'2024-05-06'", "'u-ann'", "'/doc.txt,2,abc'"}, null);
        db.writeBody(db.buildHtmlMime("<p>Look here</p>", true, true), id, true);
        NoteReadActivity read = Robolectric.buildActivity(NoteReadActivity.class,
                new Intent().putExtra("id", id).putExtra("parent", "0").putExtra("find", "here")).setup().get();
        assertEquals("Trip", read.subject.getText().toString());
        assertEquals("work,home", read.tags.getText().toString());
        assertEquals("Mon, May 6, 2024", read.diary.getText().toString());
        assertTrue(shadowOf(read.webView).getLastLoadDataWithBaseURL().data.contains("<p>Look here</p>"));
        // The find extra is only searched once loading reaches 100 percent.
        shadowOf(read.webView).getWebChromeClient().onProgressChanged(read.webView, 100);
        assertEquals("here", NoteEditTest.Page.found);

        Spanned links = (Spanned) read.contacts.getText();
        assertEquals("Ann Lee", links.toString());
        links.getSpans(0, links.length(), ClickableSpan.class)[0].onClick(read.contacts);
        Intent contact = shadowOf(read).getNextStartedActivity();
        assertEquals(ContactReadActivity.class.getName(), contact.getComponent().getClassName());
        assertEquals(ann + "/4", contact.getStringExtra("id") + "/" + contact.getStringExtra("parent"));

        read.linkList.performItemClick(null, 0, 0);
        Intent opened = shadowOf(read).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The VIEW intent's Uri resolves through the content resolver to the stored bytes.
        assertArrayEquals(new byte[]{7, 8}, app.getContentResolver().openInputStream(opened.getData()).readAllBytes());

        click(read, R.id.imgShare);
        // Sharing starts a chooser, and the intent actually shared sits inside it as EXTRA_INTENT.
        Intent shared = shadowOf(read).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Trip: Look here", shared.getStringExtra(Intent.EXTRA_SUBJECT) + ": " + shared.getStringExtra(Intent.EXTRA_TEXT));

        click(read, R.id.lblEdit);
        Intent edit = shadowOf(read).getNextStartedActivity();
        assertEquals(NoteActivity.class.getName() + " " + id, edit.getComponent().getClassName() + " " + edit.getStringExtra("id"));
        db.execute("update main set Subject='Trip 2'");
        shadowOf(read).receiveResult(edit, Activity.RESULT_OK, new Intent().putExtra("newid", "1"));
        // A newid result makes the viewer reload the note from the table.
        assertEquals("Trip 2", read.subject.getText().toString());

        click(read, R.id.imgDel);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the confirm, no row is left with an empty DeletedTime, so the note is marked
        // deleted rather than removed.
        assertEquals("", db.queryToText("select ROWID from main where DeletedTime=''"));
        assertTrue(read.isFinishing());
        // The result carries the note's diary date back to the caller.
        assertEquals("2024-05-06", shadowOf(read).getResultIntent().getStringExtra("diary_date"));
    }

    @Test
    public void tagsInUseAreOfferedOneIsAddedAndTheNoteIsListedUnderIt() {
        note("Old", "0", ",work,", "", "2024-01-01 00:00:00");
        note("Older", "0", ",home,work,", "", "2024-01-01 00:00:00");
        NoteActivity editor = NoteEditTest.open("parent", "0");
        editor.subjectInput.setText("Packing");
        editor.tagsInput.setText("home");
        click(editor, R.id.txtTags);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        TagsActivity tags = Robolectric.buildActivity(TagsActivity.class, pick).setup().get();
        // Tags in use are offered once each, sorted, across all notes.
        assertEquals("[home, work]", tags.tags.toString());
        // Tags already typed in the field come in checked.
        assertTrue(tags.tagsList.isItemChecked(0));
        tags.newTagEdit.setText("trip");
        click(tags, R.id.lblAdd);
        click(tags, R.id.lblSave);
        // Hands the picker's real result code and intent back to the editor.
        shadowOf(editor).receiveResult(pick, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        // The field keeps its checked tag and adds the new one.
        assertEquals("home,trip", editor.tagsInput.getText().toString());
        click(editor, R.id.lblSave);

        NotesFragment notes = notesTab();
        pick(notes, "tag", "trip");
        // A tag that only exists on the new note is enough for the tab to list that note under it.
        assertEquals("[Packing]", subjects(notes).toString());
    }
}
