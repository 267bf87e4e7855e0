/*
 * Drives EventActivity, the calendar item editor, and checks the rows it writes through
 * CalendarStore. open starts it with the extras the calendar views pass: a date for a new item, or
 * an id, optionally with the date of one occurrence. The date and time pickers are driven through
 * pickDate and clickOk, and row reads chosen columns of one ROWID back as a "|"-joined line. The
 * tests cover new and stored items, reminder alarms, all-day items, linked contacts, and editing
 * or deleting one occurrence of a repeating series.
 */
package com.telsanor.winpim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import unnamed.AppUtils;
import unnamed.CalendarStore;
import unnamed.SqliteContactStore;

@RunWith(RobolectricTestRunner.class)
public class EventEditTest {
    /**
     * The same database the editor writes; it is used to seed rows and read them back.
     */
    final CalendarStore store = new CalendarStore(RuntimeEnvironment.getApplication());

    /** The editor as the calendar views start it: extras in pairs. */
    static EventActivity open(String... extras) {
        // The empty Bundle makes sure the intent has extras even with no pairs; the pairs must
        // come in even count, or the loop runs past the array.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class).putExtras(new android.os.Bundle());
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(EventActivity.class, intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String times(Activity a) {
        // Shows "date time - date time", with hours written without a leading zero: "2024-05-20
        // 9:00 - 2024-05-20 10:00".
        return text(a, R.id.txtStart) + " " + text(a, R.id.txtStartTime) + " - " + text(a, R.id.txtEnd) + " " + text(a, R.id.txtEndTime);
    }

    static void pickDate(Activity a, int field, int year, int month, int day) {
        a.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are passed one based and the picker takes them zero based, so 5 becomes 4 for
        // May.
        dialog.updateDate(year, month - 1, day);
        clickOk(dialog);
    }

    static void clickOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the looper lets the button's posted work finish before the caller reads the
        // fields.
        ShadowLooper.idleMainLooper();
    }

    String row(String id, String columns) {
        // Columns are joined with "|", and a column may be a subquery.
        return store.queryToText("select " + columns + " from main where ROWID=" + id).replace(AppUtils.getSeparator(1), "|");
    }

    @Test
    public void newEventIsRefusedEmptyThenSavedWithStyleAndReminder() {
        EventActivity editor = open("date", "2024-05-20 09:00");
        // A new item from a date spans one hour from that time.
        assertEquals("2024-05-20 9:00 - 2024-05-20 10:00", times(editor));
        editor.findViewById(R.id.lblSave).performClick();
        assertEquals(editor.getString(R.string.entersubject), ShadowToast.getTextOfLatestToast());
        // The refused save wrote no row.
        assertEquals("0", store.queryToText("select count(*) from main"));

        ((EditText) editor.findViewById(R.id.txtSubject)).setText("Dentist");
        ((Spinner) editor.findViewById(R.id.cboStyle)).setSelection(4);
        ((Spinner) editor.findViewById(R.id.cboReminder)).setSelection(6);
        // Moving the start date moves the end by the same amount.
        pickDate(editor, R.id.txtStart, 2024, 5, 22);
        assertEquals("2024-05-22 9:00 - 2024-05-22 10:00", times(editor));
        editor.findViewById(R.id.lblSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("1", shadowOf(editor).getResultIntent().getStringExtra("calendarimported"));
        // Style is the spinner position 4, reminder position 6 is stored as 60 minutes, and
        // RecurrenceType is 0.
        assertEquals("2024-05-22 09:00|2024-05-22 10:00|Dentist|4|60|0", row("1", "Start,End,Subject,Style,ReminderTimeBeforeStart,RecurrenceType"));
    }

    @Test
    public void savedEventDueSoonGetsItsReminderAlarm() {
        AppUtils utils = new AppUtils();
        // Start half an hour from now, so the reminder is still in the future when it is
        // scheduled.
        String start = utils.formatDate(utils.addMinutes(new Date(), 30), "yyyy-MM-dd HH:mm");
        EventActivity editor = open("date", start);
        ((EditText) editor.findViewById(R.id.txtSubject)).setText("Call");
        ((Spinner) editor.findViewById(R.id.cboReminder)).setSelection(4);
        editor.findViewById(R.id.lblSave).performClick();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StartService.class.getName(), service.getComponent().getClassName());
        // Saving starts StartService; running its command is what schedules the alarm.
        Robolectric.buildService(StartService.class, service).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) editor.getSystemService(Context.ALARM_SERVICE);
        // Reminder position 4 is 15 minutes, so the alarm is set at start minus 15 minutes, in
        // epoch milliseconds.
        assertEquals(utils.addMinutes(utils.parseDate(start), -15).getTime(), shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void storedEventIsShownEditedAndDeleted() {
        // Style and reminder are numeric and passed unquoted; 1440 minutes is one day.
        String id = store.saveRecord("Start,End,Subject,Style,ReminderTimeBeforeStart,Attachments".split(","),
                new String[]{"'2024-05-06 08:00'", "'2024-05-06 09:30'", "'Gym'", "7", "1440", "'/plan.txt,2048,abc'"}, null);
        EventActivity editor = open("id", id);
        assertEquals("2024-05-06 8:00 - 2024-05-06 9:30", times(editor));
        assertEquals(7, ((Spinner) editor.findViewById(R.id.cboStyle)).getSelectedItemPosition());
        // A reminder that is none of the listed ones is added as a ninth entry and kept on save.
        assertEquals("1 days before", ((Spinner) editor.findViewById(R.id.cboReminder)).getSelectedItem());
        // Visibility 0 is View.VISIBLE, so a stored item shows the delete bar.
        assertEquals(0, editor.findViewById(R.id.linearLayoutDel).getVisibility());
        // The related link opens the stored file in a viewer.
        editor.linksList.performItemClick(null, 0, 0);
        assertEquals(Intent.ACTION_VIEW, shadowOf(editor).getNextStartedActivity().getAction());

        ((EditText) editor.findViewById(R.id.txtSubject)).setText("Gym's day");
        editor.findViewById(R.id.lblSave).performClick();
        // The apostrophe survives, the reminder stays 1440 and the table still holds one row, so
        // the save updated the item.
        assertEquals("Gym's day|1440|1", row(id, "Subject,ReminderTimeBeforeStart,(select count(*) from main)"));

        editor = open("id", id);
        editor.findViewById(R.id.lblDel).performClick();
        clickOk((AlertDialog) ShadowDialog.getLatestDialog());
        // Deleting sets DeletedTime and keeps the row.
        assertTrue(row(id, "DeletedTime").length() > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    }

    @Test
    public void allDayAndTimesMoveTheEndWithTheStart() {
        EventActivity editor = open("date", "2024-05-20 09:00");
        ((EditText) editor.findViewById(R.id.txtSubject)).setText("Trip");
        editor.findViewById(R.id.txtStartTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(11, 15);
        clickOk(time);
        // Changing the start time keeps the one-hour length: 11:15 ends at 12:15.
        assertEquals("2024-05-20 11:15 - 2024-05-20 12:15", times(editor));
        // All day: the hidden times do not count when the start date moves.
        ((CheckBox) editor.findViewById(R.id.chkAllDay)).setChecked(true);
        pickDate(editor, R.id.txtStart, 2024, 5, 23);
        // With all day checked the times are hidden and only the dates are compared, so the end
        // follows to the 23rd.
        assertEquals("2024-05-23", text(editor, R.id.txtEnd));
        editor.findViewById(R.id.lblSave).performClick();
        // An all-day item is stored with both times at 00:00, and reopening it shows the box
        // checked.
        assertEquals("2024-05-23 00:00|2024-05-23 00:00", row("1", "Start,End"));
        assertTrue(((CheckBox) open("id", "1").findViewById(R.id.chkAllDay)).isChecked());
    }

    @Test
    public void contactsAreLinkedAndRemoved() {
        SqliteContactStore contacts = new SqliteContactStore(RuntimeEnvironment.getApplication());
        // The event stores the contact's UID, while the picker returns its ROWID.
        String ann = contacts.saveRecord("FullName,UID".split(","), new String[]{"'Ann Lee'", "'u1'"}, null);
        EventActivity editor = open("date", "2024-05-20 09:00");
        ((EditText) editor.findViewById(R.id.txtSubject)).setText("Lunch");
        editor.findViewById(R.id.txtContacts).performClick();
        Intent select = shadowOf(editor).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), select.getComponent().getClassName());
        // The picker's result gives the ROWID; the editor shows the name and later saves the UID
        // u1.
        shadowOf(editor).receiveResult(select, Activity.RESULT_OK, new Intent().putExtra("id", ann));
        assertEquals("Ann Lee", text(editor, R.id.txtContacts));
        editor.findViewById(R.id.lblSave).performClick();
        assertEquals("u1", row("1", "Contacts"));

        editor = open("id", "1");
        assertEquals("Ann Lee", text(editor, R.id.txtContacts));
        editor.findViewById(R.id.txtContacts).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The remove item is fired through the popup's own listener, so the save below writes an
        // empty Contacts.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_remove));
        editor.findViewById(R.id.lblSave).performClick();
        assertEquals("", row("1", "Contacts"));
    }

    @Test
    public void oneOccurrenceOfASeriesIsEditedOrDeletedAlone() {
        // Every week on Monday and Wednesday from Monday 2024-05-06.
        String id = store.saveRecord("Start,End,Subject,RecurrenceType,Interval,DayOfWeekMask".split(","),
                new String[]{"'2024-05-06 18:00'", "'2024-05-06 19:00'", "'Swim'", "2", "1", "5"}, null);
        // The date extra picks the Wednesday occurrence of the stored series.
        EventActivity editor = open("id", id, "date", "2024-05-08");
        // Visibility 8 is View.GONE: a single occurrence shows no repeat controls.
        assertEquals(8, editor.findViewById(R.id.grdRepeatCbo).getVisibility());
        assertEquals("2024-05-08 18:00 - 2024-05-08 19:00", times(editor));
        ((EditText) editor.findViewById(R.id.txtSubject)).setText("Swim late");
        pickDate(editor, R.id.txtStart, 2024, 5, 9);
        editor.findViewById(R.id.txtEndTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(20, 0);
        clickOk(time);
        // Saving the changed occurrence leaves the series as it is and stores a separate item.
        editor.findViewById(R.id.lblSave).performClick();

        editor = open("id", id, "date", "2024-05-13");
        editor.findViewById(R.id.lblDel).performClick();
        clickOk((AlertDialog) ShadowDialog.getLatestDialog());
        // The series keeps its subject and repeat type, lists the edited and the deleted dates in
        // ExceptList, and is not deleted; the subquery reads the row added after it, a one-off
        // "Swim late" on May 9 from 18:00 to 20:00.
        assertEquals("Swim|2|2024-05-08,2024-05-13||Swim late|0|2024-05-09 18:00|2024-05-09 20:00",
                row(id, "Subject,RecurrenceType,ExceptList,DeletedTime,(select Subject||'|'||RecurrenceType||'|'||Start||'|'||End from main where ROWID>" + id + ")"));
    }
}
