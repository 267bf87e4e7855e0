/*
 * Robolectric tests of TaskActivity, the task editor. Each test builds it with the extras the task
 * list would send: none, a parent id, or a task id. The tests then drive the spinners, the date
 * pickers, the repeat screen and the contact picker, save, and read the row back from TaskDatabase
 * as text joined by separators. Sub-screen results are fed back by hand with receiveResult,
 * because the started activity is not run by itself. The looper is idled after each spinner
 * change, so the selection callbacks that tie status, percent and completion date together have
 * run before anything is checked.
 */
package com.telsanor.winpim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;
import unnamed.SqliteContactStore;
import unnamed.TaskDatabase;

@RunWith(RobolectricTestRunner.class)
public class TaskEditTest {
    /**
     * This is the column separator of queryToText, used to build the expected rows.
     */
    private static final String F = AppUtils.getSeparator(1);
    /**
     * The table is created for each test instance, before any row is added.
     */
    private final TaskDatabase db = new TaskDatabase(RuntimeEnvironment.getApplication());
    { db.createTable(); }

    // Spinners report a selection on layout, as on a device, not at once on every setSelection
    // (the status and percent spinners set each other).
    @BeforeClass public static void realSpinners() { System.setProperty("robolectric.useRealSpinnerSelection", "true"); }
    /**
     * The property is cleared after this class, so other test classes get Robolectric's default
     * spinners.
     */
    @AfterClass public static void shadowSpinners() { System.clearProperty("robolectric.useRealSpinnerSelection"); }

    /** Starts the editor with the extras the task list sends. */
    private TaskActivity open(String key, String value) {
        // The empty Bundle gives the intent an extras bundle even when no key is passed, which is
        // the new-task case.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TaskActivity.class).putExtras(new android.os.Bundle());
        if (key != null) i.putExtra(key, value);
        // Idling after setup lets the spinner callbacks posted during layout run.
        return idle(Robolectric.buildActivity(TaskActivity.class, i).setup().get());
    }

    private static <T> T idle(T t) { shadowOf(Looper.getMainLooper()).idle(); return t; }

    private void select(TaskActivity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        idle(a);
    }

    /**
     * Both lists are split on commas, so no value may contain a comma. The values are SQL
     * literals.
     */
    private String add(String cols, String vals) { return db.saveRecord(cols.split(","), vals.split(","), null); }

    /** A contact Ann Lee with UID c1; returns its ROWID, as the contact picker does. */
    private String ann() {
        return new SqliteContactStore(RuntimeEnvironment.getApplication()).saveRecord(new String[]{"FullName", "UID"}, new String[]{"'Ann Lee'", "'c1'"}, null);
    }

    private String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    @Test
    public void newSubTaskSavesEveryField() {
        // The parent is saved first. The new subtask is then the only row whose ROWID is greater
        // than the parent's.
        String parent = add("Subject", "'Trip'"), ann = ann();
        TaskActivity a = open("parent", parent);
        assertEquals(a.getString(R.string.newsubitem), text(a, R.id.lblTitle));
        ((EditText) a.findViewById(R.id.txtSubject)).setText("Book hotel");
        // Picking a start fills an empty end with the same date. With the end then set two days
        // later (day 22 against day 20), moving the start to day 27 shifts the end to day 29.
        EventEditTest.pickDate(a, R.id.txtStart, 2024, 5, 20);
        assertEquals("2024-05-20", text(a, R.id.txtEnd));
        EventEditTest.pickDate(a, R.id.txtEnd, 2024, 5, 22);
        EventEditTest.pickDate(a, R.id.txtStart, 2024, 5, 27); // the end moves with the start
        assertEquals("2024-05-29", text(a, R.id.txtEnd));
        // Importance position 2 is saved as Importance 2. The "at start" reminder is saved as
        // ReminderDaysBeforeStart 0.
        select(a, R.id.cboImportance, 2);
        select(a, R.id.cboReminder, 1); // at start

        // The start date is passed to RepeatActivity in the "date" extra.
        a.findViewById(R.id.lblRepeatDetails).performClick();
        Intent asked = shadowOf(a).getNextStartedActivity();
        assertEquals("2024-05-27", asked.getStringExtra("date"));
        RepeatActivity r = idle(Robolectric.buildActivity(RepeatActivity.class, asked).setup().get());
        // Position 3 is the monthly choice: the label later reads "months" and the saved
        // RecurrenceType is 3.
        r.repeatTypeSpinner.setSelection(3);
        idle(r);
        assertEquals(View.VISIBLE, r.radioMonthLastWeek.getVisibility()); // 27 May 2024 is the last Monday
        r.radioMonthLastWeek.performClick();
        // Turning on regeneration after completion hides the month/year layout, and Regenerate is
        // then saved as 1.
        r.regenCheckBox.performClick();
        assertEquals(View.GONE, r.monthYearLayout.getVisibility());
        r.Back(null);
        // The repeat screen's result is handed back to the editor by hand.
        shadowOf(a).receiveResult(asked, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        assertEquals("Repeats 1 months after completion", text(a, R.id.lblRepeatDetails));

        a.findViewById(R.id.txtContacts).performClick();
        Intent pickContact = shadowOf(a).getNextStartedActivity();
        // The picker is opened in select mode and answers with a contact ROWID. The editor shows
        // the name but saves the contact's UID, c1.
        assertEquals("1", pickContact.getStringExtra("selectmode"));
        shadowOf(a).receiveResult(pickContact, Activity.RESULT_OK, new Intent().putExtra("id", ann));
        assertEquals("Ann Lee", text(a, R.id.txtContacts));

        a.findViewById(R.id.lblSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A save returns RESULT_OK with edit set to "1".
        assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("edit"));
        // All the columns are compared as one joined string, so adding or reordering a column
        // changes this expectation.
        assertEquals(String.join(F, "Book hotel", parent, "2024-05-27", "2024-05-29", "2", "0", "3", "3", "1", "c1", "0"),
                db.queryToText("select Subject,Parent,Start,End,Importance,ReminderDaysBeforeStart,RecurrenceType,DayOfWeekMask,Regenerate,Contacts,Status from main where ROWID>" + parent));
    }

    @Test
    public void editLoadsSavesRemovesContactAndDeletes() {
        ann();
        String id = add("Subject,Start,Importance,ReminderDaysBeforeStart,Contacts,Status,Complete", "'Pay rent','2024-05-20',0,3,'c1',1,35");
        TaskActivity a = open("id", id);
        assertEquals("Pay rent", text(a, R.id.txtSubject));
        assertEquals("2024-05-20", text(a, R.id.txtStart));
        assertEquals("Ann Lee", text(a, R.id.txtContacts));
        assertEquals(1, a.statusSpinner.getSelectedItemPosition());
        assertEquals("35%", a.percentSpinner.getSelectedItem());
        // ReminderDaysBeforeStart 3 shows as reminder position 4, and Status 1 with Complete 35
        // selects status 1 and "35%".
        assertEquals(4, a.reminderSpinner.getSelectedItemPosition());
        // The delete row is visible when an existing task is edited.
        assertEquals(View.VISIBLE, a.findViewById(R.id.linearLayoutDel).getVisibility());
        ((EditText) a.findViewById(R.id.txtSubject)).setText("Pay bills");
        a.findViewById(R.id.txtContacts).performLongClick();
        // The contact's popup removes it, and Contacts is then saved as an empty string.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.action_remove, 0);
        a.findViewById(R.id.lblSave).performClick();
        // The result carries the id of the task that was edited.
        assertEquals(id, shadowOf(a).getResultIntent().getStringExtra("id"));
        assertEquals(String.join(F, "Pay bills", "2024-05-20", "0", "3", "", "1", "35"),
                db.queryToText("select Subject,Start,Importance,ReminderDaysBeforeStart,Contacts,Status,Complete from main"));

        a = open("id", id);
        a.findViewById(R.id.lblDel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the deletion started by the dialog's positive button finish before the
        // result is read.
        idle(a);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // No row is left with an empty DeletedTime, which is this test's measure of a live task.
        assertEquals("", db.queryToText("select ROWID from main where DeletedTime=''"));
    }

    @Test
    public void saveWithoutSubjectOrBodyIsRefused() {
        TaskActivity a = open(null, null);
        assertEquals(a.getString(R.string.newitem), text(a, R.id.lblTitle));
        a.findViewById(R.id.lblSave).performClick();
        assertEquals(a.getString(R.string.entersubject), ShadowToast.getTextOfLatestToast());
        // The editor stays open and no row is written.
        assertFalse(a.isFinishing());
        assertEquals("", db.queryToText("select ROWID from main"));
    }

    @Test
    public void statusPercentAndCompletedDriveEachOtherAndDoneRepeats() {
        // This task repeats with RecurrenceType 1 and Interval 1, and its end is one day after its
        // start.
        String id = add("Subject,Start,End,RecurrenceType,Interval", "'Water','2024-05-20','2024-05-21',1,1");
        TaskActivity a = open("id", id);
        // A percent above zero moves the status to position 1, and zero moves it back to 0. Status
        // position 2 sets 100% and shows the completion date, filled with today.
        select(a, R.id.cboCompleted, 10);
        assertEquals(1, a.statusSpinner.getSelectedItemPosition());
        select(a, R.id.cboCompleted, 0);
        assertEquals(0, a.statusSpinner.getSelectedItemPosition());
        select(a, R.id.cboStatus, 2);
        assertEquals("100%", a.percentSpinner.getSelectedItem());
        assertEquals(View.VISIBLE, a.findViewById(R.id.grdCompleted).getVisibility());
        String today = new AppUtils().formatDate(new java.util.Date(), "yyyy-MM-dd");
        assertEquals(today, text(a, R.id.txtCompleted));
        a.findViewById(R.id.lblSave).performClick();
        // Completing the repeating task keeps the original row as done: Status 2, Complete 100,
        // today's date, RecurrenceType 0. A new row is added after it with the repeat, its
        // progress reset, and Start and End moved one day on. The texts of the two queries are
        // joined with getSeparator(0).
        assertEquals(String.join(F, "2", "100", today, "0") + AppUtils.getSeparator(0) + String.join(F, "0", "0", "", "1", "2024-05-21", "2024-05-22"),
                db.queryToText("select Status,Complete,DateCompleted,RecurrenceType from main where ROWID=" + id)
                        + AppUtils.getSeparator(0) + db.queryToText("select Status,Complete,DateCompleted,RecurrenceType,Start,End from main where ROWID>" + id));
    }
}
