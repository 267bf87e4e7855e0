/*
 * Drives the Groups screen under Robolectric against contact or note rows inserted beforehand, and
 * checks both the tree it shows and the result it hands back. The helpers build the start intent
 * from key/value pairs and render every adapter row as indented "name (count)" text. They also lay
 * out the window so rows exist as child views, and they replay a touch, a menu pick and a dialog
 * answer. Each test seeds the tables before opening the activity, because the tree reads them
 * while the activity is being set up. Edits made in edit mode are checked on screen and again in
 * the stored rows.
 */
package com.telsanor.winpim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import unnamed.NoteDatabase;
import unnamed.SqliteContactStore;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    final Application app = RuntimeEnvironment.getApplication();

    Groups open(String... extras) {
        Intent intent = new Intent(app, Groups.class);
        // Extras come in key, value pairs, so an odd count throws at extras[i + 1]. For example,
        // open("parent", "1") puts parent=1.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // setup() runs create, start and resume, so the tree is already filled when the activity
        // is returned.
        return Robolectric.buildActivity(Groups.class, intent).setup().get();
    }

    /** The shown rows as "name (count)", indented two spaces per depth. */
    static String rows(Groups g) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < g.treeList.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so rows outside the
            // visible window are rendered too, without any layout pass.
            View v = g.treeList.getAdapter().getView(i, null, g.treeList);
            // Depth 2 gives four spaces. The name and number views are joined with no separator,
            // so the expected strings show that treeNumber carries its own leading space and
            // parentheses.
            sb.append("  ".repeat(((Groups.GroupItem) g.treeList.getItemAtPosition(i)).getDepth())).append(((TextView) v.findViewById(R.id.treeText)).getText())
                    .append(((TextView) v.findViewById(R.id.treeNumber)).getText()).append("\n");
        }
        return sb.toString();
    }

    /** Row i laid out on screen. */
    static View row(Groups g, int i) {
        View root = g.getWindow().getDecorView();
        // The list creates no child views until the window is measured and laid out, so a fixed
        // 480 by 800 pixel size is forced here.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // Child views are indexed from the first visible position, so a row scrolled outside the
        // 800-pixel window comes back null.
        return g.treeList.getChildAt(i - g.treeList.getFirstVisiblePosition());
    }

    /** Touches row i on its text and clicks it. */
    static void tap(Groups g, int i) {
        View row = row(g, i);
        // A down event at x 400, one pixel below the row's top edge, lands inside that row before
        // the click. No up event follows it.
        g.treeList.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 400, row.getTop() + 1, 0));
        g.treeList.performItemClick(row, i, i);
    }

    /** Picks item of row i's menu (0: the new button) and answers its dialog with text. */
    static void edit(Groups g, int i, int item, String text) {
        tap(g, i);
        // Zero stands for the new button. Any other value is used as a menu item id, and in these
        // tests id 2 leads to a rename and id 3 to a delete, as the assertions show.
        if (item == 0) {
            g.findViewById(R.id.imgNew).performClick();
        } else {
            g.findViewById(R.id.imgMenu).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A null text leaves the dialog's view alone, which is how a dialog with no input field is
        // confirmed without the EditText cast.
        if (text != null) ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the positive button, such as rebuilding the tree, run before the
        // caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contactGroupsWithCountsAreMadeRenamedDeletedAndPicked() {
        SqliteContactStore db = new SqliteContactStore(app);
        // Work is the first row in the table, so Team's Parent 1 puts it under Work. That is also
        // why Work is returned later as parent=1.
        db.execute("insert into main (FullName,Type,Parent) values ('Work',9,0),('Team',9,1),('Family',9,0)");
        // One contact each in Work, in Team and in no group, plus one with a DeletedTime set. The
        // deleted one is left out of every count, so All shows 3, and Work counts only its own
        // member, not Team's.
        db.execute("insert into main (FullName,Parent,DeletedTime) values ('Ann',1,''),('Bob',2,''),('Cy',0,''),('Dee',0,'2024-01-01 00:00:00')");
        Groups g = open("parent", "1");
        row(g, 3).findViewById(R.id.homeImg).performClick();
        // Top-level groups come out in name order, Family before Work, even though Work was
        // inserted first.
        assertEquals("All contacts (3)\n  No group (1)\n  Family (0)\n  Work (1)\n    Team (1)\n", rows(g));

        g.findViewById(R.id.lblEdit).performClick();
        // Row 2 is Family. The new group lands under it as row 3, which pushes Team down to row 5.
        edit(g, 2, 0, "Kids");
        // Row 5 is Team, renamed here. Then row 3, the new group, is deleted, so it no longer
        // shows in the tree.
        edit(g, 5, 2, "Crew");
        edit(g, 3, 3, null);
        assertEquals("All contacts (3)\n  No group (1)\n  Family (0)\n  Work (1)\n    Crew (1)\n", rows(g));
        // The deleted group stays in the table with a time in DeletedTime, which the regex
        // replaces with x from its four-digit run to the line end. Its Parent 3 is Family's ROWID.
        assertEquals("Work|0|\nCrew|1|\nFamily|0|\nKids|3|x", ContactsTest.query("select FullName,Parent,DeletedTime from main where Type=9").replaceAll("\\d{4}-.*", "x"));

        // Leaving edit mode makes a tap pick a group and set the result, instead of selecting it
        // for editing.
        g.findViewById(R.id.lblDone).performClick();
        tap(g, 3);
        assertEquals("Bundle[{parent=1, name=Work}]", shadowOf(g).getResultIntent().getExtras().toString());
    }

    @Test
    public void notesGroupsHaveTagAndDiaryBranches() {
        NoteDatabase db = new NoteDatabase(app);
        db.createTable();
        // Tags are stored wrapped in commas. The first note sits in Ideas and carries two tags;
        // the second is top-level with one; the last two carry dates in different months.
        db.execute("insert into main (Subject,Type,Parent,Tag,Date) values ('Ideas',9,0,'',''),('n1',0,1,',red,blue,',''),('n2',0,0,',red,',''),"
                + "('d1',0,0,'','2023-05-04'),('d2',0,0,'','2023-06-01')");
        Groups g = open("parent", "0", "isnote", "1");
        // Positions are given bottom-up, 4 and 5 before 3, so rows opened under a lower position
        // never shift the ones still to be toggled above them.
        for (int i : new int[]{4, 5, 3}) g.onCheckChanged(2, null, i);
        assertEquals("All notes (2)\n  No group (1)\n  Ideas (1)\nTags (2)\n  blue (1)\n  red (2)\nDiary (2)\n  2023 (2)\n    May 2023 (1)\n    June 2023 (1)\n", rows(g));
        // Row 5 is the second tag under Tags. The result holds only the tag, with no parent or
        // name.
        g.treeList.performItemClick(null, 5, 5);
        assertEquals("Bundle[{tag=red}]", shadowOf(g).getResultIntent().getExtras().toString());
        // A fresh activity toggles just the diary rows, 4 and then 5, which makes row 6 the first
        // month under the year.
        g = open("parent", "0", "isnote", "1");
        g.onCheckChanged(2, null, 4);
        g.onCheckChanged(2, null, 5);
        g.treeList.performItemClick(null, 6, 6);
        assertEquals("Bundle[{diary=123_05}]", shadowOf(g).getResultIntent().getExtras().toString());
    }

    @Test
    public void newGroupsShowOnceUnderCollapsedRowsAndDeletingTheLastRowKeepsASelection() {
        // With an empty table, Work gets ROWID 1, so Team nests under it.
        new SqliteContactStore(app).execute("insert into main (FullName,Type,Parent) values ('Work',9,0),('Team',9,1)");
        Groups g = open("parent", "0");
        g.findViewById(R.id.lblEdit).performClick();
        // The new group lists once, after Team under Work, with a count of 0 because no contacts
        // exist.
        edit(g, 2, 0, "Sub");
        assertEquals("All contacts (0)\n  No group (0)\n  Work (0)\n    Team (0)\n    Sub (0)\n", rows(g));
        // Row 4 is the last row, the group just made, and menu id 3 deletes it.
        edit(g, 4, 3, null);
        g.findViewById(R.id.imgNew).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // After the last row is deleted, the selection falls to the row above it, so the new-group
        // dialog names Team. The dialog is dismissed without creating anything.
        assertEquals("New group in Team", shadowOf(d).getTitle());
        d.dismiss();
        g.onCheckChanged(2, null, 0);
        edit(g, 0, 0, "Top");
        // Tapping row 0 and using the new button makes a top-level group. It lists once, after
        // Work.
        assertEquals("All contacts (0)\n  No group (0)\n  Work (0)\n  Top (0)\n", rows(g));
    }
}
