/*
 * Drives the task tab of MainActivity under Robolectric, over a task table in the application's
 * database. Tasks are added as the editor saves them, the tab is opened, a layout pass is forced
 * on its ListView, and the row title views are read for order, colour and strike-through. Tests
 * cover expanding and collapsing the tree, the filter popup and how it carries into a new
 * activity, each sort order chosen through OptionsActivity, and the long-press menu. They also
 * cover ticking done boxes, including the next occurrence a repeating task creates. Activity
 * results are handed back by hand with receiveResult.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.telsanor.winpim.MainActivity;
import com.telsanor.winpim.OptionsActivity;
import com.telsanor.winpim.R;
import com.telsanor.winpim.TaskActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class TaskListTest {
    /**
     * The field separator within a queryToText row, used for expectations that span several
     * columns.
     */
    private static final String F = AppUtils.getSeparator(1);
    private final AppUtils u = new AppUtils();
    private final TaskDatabase db = new TaskDatabase(RuntimeEnvironment.getApplication());

    // Spinners report a selection on layout, as on a device (the editor's status and percent
    // spinners set each other).
    @BeforeClass public static void realSpinners() { System.setProperty("robolectric.useRealSpinnerSelection", "true"); }
    /**
     * Cleared after the class so that later test classes get the default spinner behaviour.
     */
    @AfterClass public static void shadowSpinners() { System.clearProperty("robolectric.useRealSpinnerSelection"); }

    /**
     * Dates relative to today, so expectations about overdue, upcoming and next-occurrence dates
     * hold whatever day the tests run.
     */
    private String day(int n) { return u.formatDate(u.addDays(new Date(), n), "yyyy-MM-dd"); }

    /** Adds a task as the editor saves one: the columns named, values quoted. */
    private String add(String cols, String... vals) {
        // Called before every save; the tests rely on rows added earlier staying in the table.
        db.createTable();
        // Quotes each value in place, so the caller's array comes back quoted. The returned id
        // goes in as a later task's Parent and is quoted like any other value.
        for (int i = 0; i < vals.length; i++) vals[i] = "'" + vals[i] + "'";
        return db.saveRecord(cols.split(","), vals, null);
    }

    private TaskListFragment openTab() {
        // Builds a fresh activity on each call, so a second openTab shows only what the tab
        // restores by itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rbTasks).performClick();
        // Runs the fragment change queued by the radio button click before the fragment is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        return (TaskListFragment) main.getFragmentManager().findFragmentById(R.id.body);
    }

    /** The title views of the rows shown, after a layout pass. */
    private List<TextView> rows(TaskListFragment f) {
        ListView lv = f.listView;
        // ListView creates child rows only during layout. A fixed 480 by 1600 pass leaves room for
        // the few rows these tests add, since only laid-out children are read.
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 1600);
        List<TextView> list = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) list.add((TextView) lv.getChildAt(i).findViewById(R.id.treeText));
        return list;
    }

    /** The row view shown at the index. */
    private View row(TaskListFragment f, int i) { return (View) rows(f).get(i).getParent().getParent(); }

    private String titles(TaskListFragment f) {
        StringBuilder sb = new StringBuilder();
        for (TextView t : rows(f)) sb.append(sb.length() > 0 ? "," : "").append(t.getText());
        return sb.toString();
    }

    private String label(TaskListFragment f) { return f.infoLabel.getText().toString(); }

    @Test
    public void tabShowsTreeExpandsFiltersAndKeepsFilter() {
        String cols = "Subject,Start,End,Importance,Status,DateCompleted,Parent";
        String plan = add(cols, "Plan", day(1), "", "2", "0", "", "0");
        add(cols, "Step", "", "", "0", "0", "", plan);
        add(cols, "Late", "", day(-2), "1", "0", "", "0");
        String paid = add(cols, "Paid", "", "", "1", "2", day(0), "0");
        // Stamp is a not-done child of the done task Paid, and Step a child of Plan.
        add(cols, "Stamp", "", "", "1", "0", "", paid); // not done under a done task
        add(cols, "Read", day(2), "", "1", "0", "", "0");
        add("Subject,Status,Complete", "Kept", "1", "100"); // 100% but in progress, as the editor can save it
        TaskListFragment f = openTab();
        // Only top-level tasks show while the tree is collapsed, but the label counts all seven,
        // children included.
        assertEquals("Kept,Late,Paid,Plan,Read", titles(f));
        assertEquals("All tasks (7)", label(f));
        List<TextView> r = rows(f);
        // Kept is greyed as done because of its Complete of 100, although its Status is 1.
        assertEquals(Color.GRAY, r.get(0).getCurrentTextColor());  // done, struck through
        assertTrue((r.get(0).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(Color.RED, r.get(1).getCurrentTextColor());   // overdue
        assertEquals(Color.GRAY, r.get(2).getCurrentTextColor());
        assertEquals(Color.RED, r.get(3).getCurrentTextColor());   // high importance
        assertEquals(Color.BLACK, r.get(4).getCurrentTextColor());

        // Row 3 is Plan, and its home image toggles its children: the first click shows Step right
        // under it, and the second hides it again.
        row(f, 3).findViewById(R.id.homeImg).performClick();
        assertEquals("Kept,Late,Paid,Plan,Step,Read", titles(f));
        assertEquals(Color.BLUE, rows(f).get(4).getCurrentTextColor()); // low importance
        row(f, 3).findViewById(R.id.homeImg).performClick();
        assertEquals("Kept,Late,Paid,Plan,Read", titles(f));

        f.infoLabel.performClick();
        // Item id 2 of the filter popup keeps not-done tasks. Kept and Paid drop out, and Stamp
        // shows at the top level because its parent is hidden. The count of five still includes
        // Step, which stays collapsed under Plan.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(2, 0);
        assertEquals("Stamp,Late,Plan,Read", titles(f));
        assertEquals("Not done (5)", label(f));
        // A new activity shows the same filter and count, so the choice outlives the fragment.
        f = openTab();
        assertEquals("Stamp,Late,Plan,Read", titles(f));
        assertEquals("Not done (5)", label(f));
    }

    @Test
    public void eachSortOrderSetInOptions() {
        String cols = "Subject,Start,End,Importance,CREATETIME,MODIFYTIME";
        // The smart order keys on End, else Start. A ends in 5 days, B in 3, and C has only a
        // Start, in 4, which gives B,C,A.
        add(cols, "A", day(1), day(5), "2", "2024-01-02", "2024-02-02");
        add(cols, "B", day(2), day(3), "0", "2024-01-03", "2024-02-01");
        add(cols, "C", day(4), "", "1", "2024-01-01", "2024-02-03");
        TaskListFragment f = openTab();
        assertEquals("B,C,A", titles(f)); // smart: End, else Start
        // expected[k] is the order for sort k+1. Sort 0 runs last and maps to the final entry,
        // which checks the return to the smart order.
        String[] expected = {"A,C,B", "A,B,C", "C,B,A", "C,A,B", "B,A,C", "B,C,A"};
        for (int sort : new int[]{1, 2, 3, 4, 5, 0}) {
            MainActivity main = (MainActivity) f.getActivity();
            // The options action starts OptionsActivity. The test builds it from that intent,
            // picks the sort, saves, and passes its result back to the main activity, which must
            // re-sort the open tab.
            main.menu.performIdentifierAction(R.id.action_options, 0);
            Intent asked = shadowOf(main).getNextStartedActivity();
            OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class, asked).setup().get();
            options.taskSortSpinner.setSelection(sort);
            options.findViewById(R.id.lblSave).performClick();
            shadowOf(main).receiveResult(asked, shadowOf(options).getResultCode(), shadowOf(options).getResultIntent());
            assertEquals("sort " + sort, expected[sort == 0 ? 5 : sort - 1], titles(f));
        }
    }

    /** Long-presses the row and picks the context menu item shown at the index. */
    private void menu(TaskListFragment f, int row, int item) {
        // A long press opens the context menu as an AlertDialog, and the item is clicked by its
        // shown index.
        row(f, row).performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
    }

    private Intent started(TaskListFragment f) { return shadowOf(f.getActivity()).getNextStartedActivity(); }

    @Test
    public void contextMenuOpensDeletesAndAddsItems() {
        String cols = "Subject,Start,Parent";
        String plan = add(cols, "Plan", day(1), "0");
        String step = add(cols, "Step", day(2), plan);
        add(cols, "Sub", day(3), step);
        String read = add(cols, "Read", day(4), "0");
        TaskListFragment f = openTab();
        // Expanding Plan shows Step, while Sub stays hidden under the still-collapsed Step.
        row(f, 0).findViewById(R.id.homeImg).performClick();
        assertEquals("Plan,Step,Read", titles(f));
        // A plain click on position 2, which is Read, starts the editor with that task's id.
        f.listView.performItemClick(null, 2, 2);
        assertEquals(read, started(f).getStringExtra("id"));
        menu(f, 0, 0);
        Intent open = started(f);
        assertEquals(TaskActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(plan, open.getStringExtra("id"));
        // Item 2 on Step asks for a new task with Step as its parent. Item 3 asks for one beside
        // Step, so its parent is Plan.
        menu(f, 1, 2);
        assertEquals(step, started(f).getStringExtra("parent"));
        menu(f, 1, 3);
        assertEquals(plan, started(f).getStringExtra("parent"));
        // Item 1 deletes: Plan and the rows under it leave the list, and Plan's row stays in the
        // table with a DeletedTime set.
        menu(f, 0, 1);
        assertEquals("Read", titles(f));
        assertEquals("Plan", db.queryToText("select Subject from main where DeletedTime<>''"));

        menu(f, 0, 3);
        Intent same = started(f);
        // Beside a top-level task the parent passed is "0". The saved task Call has no dates and
        // sorts ahead of Read.
        assertEquals("0", same.getStringExtra("parent"));
        TaskActivity editor = Robolectric.buildActivity(TaskActivity.class, same).setup().get();
        ((TextView) editor.findViewById(R.id.txtSubject)).setText("Call");
        editor.findViewById(R.id.lblSave).performClick();
        shadowOf(f.getActivity()).receiveResult(same, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("Call,Read", titles(f));
    }

    private CheckBox box(TaskListFragment f, int row) {
        return (CheckBox) row(f, row).findViewById(R.id.chkDone);
    }

    @Test
    public void tickingMarksDoneRepeatsAndUntickingSticks() {
        String cols = "Subject,Start,End,RecurrenceType,Interval,Status,Complete,DateCompleted";
        // Water repeats daily over today. Mail was already marked done in the editor, with a
        // completion date of yesterday.
        String water = add(cols, "Water", day(0), day(0), "1", "1", "0", "0", "");
        String mail = add(cols, "Mail", "", "", "0", "0", "2", "100", day(-1)); // done in the editor
        TaskListFragment f = openTab();
        assertEquals("Water,Mail", titles(f));
        // Ticking Water marks it done and adds its next occurrence, so two Water rows show.
        box(f, 0).performClick();
        assertEquals("Water,Water,Mail", titles(f));
        // The done row keeps today's completion date and loses its repeat (RecurrenceType 0). The
        // new row is the only one after Mail's ROWID: it moves a day on, has Status 0 and keeps
        // RecurrenceType 1.
        assertEquals("2" + F + day(0) + F + "0", db.queryToText("select Status,DateCompleted,RecurrenceType from main where ROWID=" + water));
        assertEquals(day(1) + F + day(1) + F + "0" + F + "1", db.queryToText("select Start,End,Status,RecurrenceType from main where ROWID>" + mail));
        // Row 2 is Mail. Unticking it clears the done state, and after reloadTasks it stays
        // unticked and sorts first.
        box(f, 2).performClick();
        assertFalse(box(f, 2).isChecked());
        f.reloadTasks();
        assertEquals("Mail,Water,Water", titles(f));
        assertFalse(box(f, 0).isChecked());
    }

    @Test
    public void nextOccurrenceFromCompletionAndNoneWhenEndedOrNotRepeating() {
        String cols = "Subject,Start,End,RecurrenceType,Interval,Regenerate,PatternEndDate";
        add(cols, "Gym", day(-10), day(-9), "2", "1", "1", "");      // weekly, counted from completion
        add(cols, "Tax", day(0), day(0), "1", "1", "0", day(0));     // daily, pattern ends today
        String last = add(cols, "Call", day(1), "", "0", "0", "1", ""); // no repeat, regenerate left on
        TaskListFragment f = openTab();
        assertEquals("Gym,Tax,Call", titles(f));
        // Clicking from the bottom row up means a row added by a tick never shifts the indices
        // still to be clicked.
        for (int row : new int[]{2, 1, 0}) box(f, row).performClick();
        assertEquals("Gym,Gym,Tax,Call", titles(f));
        // Only one row is newer than Call, and it is Gym's. Its Start is 7 days after today's
        // completion and its End a day later, as the original Start and End were one day apart.
        assertEquals("Gym" + F + day(7) + F + day(8), db.queryToText("select Subject,Start,End from main where ROWID>" + last));
    }
}
