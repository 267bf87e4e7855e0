/*
 * Robolectric tests of the repeat-rule screen opened from the event editor. Each opens it with the
 * intent the editor started, chooses a type and options, and presses Back. The result is fed to
 * the editor, whose repeat label then shows the summary; saving stores RecurrenceType, Interval,
 * DayOfWeekMask and PatternEndDate. The last test checks that the month view and the next
 * occurrence made for a completed task fall on the same day for the same rule.
 */
package com.telsanor.winpim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AppUtils;
import unnamed.CalendarFragment;
import unnamed.TaskDatabase;

@RunWith(RobolectricTestRunner.class)
public class RepeatTest {
    final AppUtils utils = new AppUtils();

    /** Starts the repeat screen with the intent the editor sent on a tap of its repeat label. */
    static RepeatActivity openRepeat(Activity editor) {
        // Tapping the repeat label makes the editor start the repeat screen, which the next line
        // captures.
        editor.findViewById(R.id.lblRepeatDetails).performClick();
        Intent intent = shadowOf(editor).getNextStartedActivity();
        RepeatActivity repeat = Robolectric.buildActivity(RepeatActivity.class, intent).setup().get();
        // Idling applies any work posted during setup before the test reads the screen.
        ShadowLooper.idleMainLooper();
        return repeat;
    }

    static String back(Activity editor, RepeatActivity repeat) {
        repeat.Back(null);
        // The intent names the repeat screen so Robolectric can match it to the request the editor
        // started.
        shadowOf(editor).receiveResult(new Intent(editor, RepeatActivity.class),
                Activity.RESULT_OK, shadowOf(repeat).getResultIntent());
        return ((TextView) editor.findViewById(R.id.lblRepeatDetails)).getText().toString();
    }

    static void select(RepeatActivity repeat, int type) {
        ((Spinner) repeat.findViewById(R.id.cboRepeat)).setSelection(type);
        // The selection listener runs through the main looper, so idling applies the type before
        // the next check.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search for the first NumberPicker under a view; returns null when there is none.
     */
    static NumberPicker picker(View view) {
        if (view instanceof NumberPicker) return (NumberPicker) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            if (picker(((ViewGroup) view).getChildAt(i)) != null) return picker(((ViewGroup) view).getChildAt(i));
        return null;
    }

    @Test
    public void monthlyOnTheLastWeekdayGoesBackToTheEventAndIsStored() {
        // Monday 2024-06-24 is the last Monday of June.
        EventActivity editor = EventEditTest.open("date", "2024-06-24 09:00");
        ((TextView) editor.findViewById(R.id.txtSubject)).setText("Review");
        RepeatActivity repeat = openRepeat(editor);
        // Monthly shows the option group, including the last-weekday choice checked next.
        select(repeat, 3);
        RadioButton last = repeat.findViewById(R.id.optMonth3);
        assertEquals(View.VISIBLE, last.getVisibility());
        assertEquals("Every month on the last Mon", last.getText().toString());
        last.performClick();
        repeat.findViewById(R.id.txtInterval).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Sets the interval picker in the dialog to 2 months before OK.
        picker(dialog.getWindow().getDecorView()).setValue(2);
        EventEditTest.clickOk(dialog);
        EventEditTest.pickDate(repeat, R.id.txtRepeatEnd, 2024, 12, 31);
        String summary = "Monthly (2 months), Every month on the last Mon, until Dec 31, 2024";
        assertEquals(summary, repeat.infoLabel.getText().toString());

        assertEquals(summary, back(editor, repeat));
        editor.findViewById(R.id.lblSave).performClick();
        // Saving stores type 3, interval 2, DayOfWeekMask 3 and the chosen end date.
        assertEquals("3|2|3|2024-12-31", new unnamed.CalendarStore(editor).queryToText("select RecurrenceType,Interval,DayOfWeekMask,PatternEndDate from main")
                .replace(AppUtils.getSeparator(1), "|"));
    }

    @Test
    public void weeklyAndYearlyOptionsAndNoRepeat() {
        // Wednesday 2024-05-29 is the last Wednesday of May; a weekly rule starts with its day.
        EventActivity editor = EventEditTest.open("date", "2024-05-29 09:00");
        RepeatActivity repeat = openRepeat(editor);
        select(repeat, 2);
        // A new weekly rule comes with its start day checked; box 0 is Monday, so box 2 is
        // Wednesday.
        assertEquals(true, repeat.weekCheck2.isChecked());
        assertEquals("Mon", repeat.weekCheck0.getText().toString());
        // Adding box 4 (Friday) makes the summary read "Wed,Fri".
        repeat.weekCheck4.performClick();
        assertEquals("Weekly, Wed,Fri", back(editor, repeat));

        repeat = openRepeat(editor);
        // Reopening loads the stored rule, so Friday is still checked.
        assertEquals(true, repeat.weekCheck4.isChecked());
        select(repeat, 4);
        // Without lunar dates (not a Chinese locale) the lunar option is not offered.
        assertEquals(View.GONE, repeat.monthLunarRadio.getVisibility());
        assertEquals("Every year on the last Wed of May", repeat.radioMonthLastWeek.getText().toString());
        // Counting from the end, day 29 of a 31-day month is 31 - 29 + 1 = 3, as the summary
        // shows.
        repeat.radioMonthLastDay.performClick();
        assertEquals("Yearly, Every year in May on day 3 from the end", back(editor, repeat));

        repeat = openRepeat(editor);
        assertEquals(true, repeat.radioMonthLastDay.isChecked());
        select(repeat, 0);
        // No repeat hides the whole option area.
        assertEquals(View.GONE, repeat.findViewById(R.id.linearLayoutOption).getVisibility());
        assertEquals("No repeat", back(editor, repeat));
    }

    /** The days the month view shows a series on in the month of first, and the next one a done task of that rule gets. */
    String monthAndNext(String start, int type, int mask, String first) {
        unnamed.CalendarStore events = new unnamed.CalendarStore(RuntimeEnvironment.getApplication());
        // The table is emptied first so only this one series shows in the month view.
        events.execute("delete from main");
        events.saveRecord("Start,End,Subject,RecurrenceType,Interval,DayOfWeekMask".split(","),
                new String[]{"'" + start + " 09:00'", "'" + start + " 10:00'", "'Review'", "" + type, "1", "" + mask}, null);
        // loadDays returns one list per day for 28 days from first; a non-empty list means the
        // series shows on that day.
        List<Map<String, Object>>[] days = CalendarFragment.loadDays(RuntimeEnvironment.getApplication(), utils.parseDate(first), 28);
        String shown = "";
        // Matching dates are joined with no separator, so a single match yields one date.
        for (int i = 0; i < 28; i++) if (days[i].size() > 0) shown += utils.formatDate(utils.addDays(utils.parseDate(first), i), "yyyy-MM-dd");
        TaskDatabase tasks = new TaskDatabase(RuntimeEnvironment.getApplication());
        tasks.createTable();
        String[] columns = "Start,Subject,RecurrenceType,Interval,DayOfWeekMask,Status".split(",");
        // The open task (Status 0) is saved first to get its id.
        String id = tasks.saveRecord(columns, new String[]{"'" + start + "'", "'Review'", "'" + type + "'", "'1'", "'" + mask + "'", "'0'"}, null);
        // Saving the same id again with Status 2 marks it done; only rows with a higher ROWID are
        // read back, so the query returns the next occurrence that was added.
        tasks.saveRecord(columns, new String[]{"'" + start + "'", "'Review'", "'" + type + "'", "'1'", "'" + mask + "'", "'2'"}, id);
        return shown + " " + tasks.queryToText("select Start from main where ROWID>" + id);
    }

    @Test
    public void monthViewAndNextOccurrenceAgreeOnLastWeekdayAndDayFromTheEnd() {
        // Monday 2024-06-24, monthly on the last Monday: July's is the 29th.
        assertEquals("2024-07-29 2024-07-29", monthAndNext("2024-06-24", 3, 3, "2024-07-08"));
        // 2024-02-14, yearly on the 16th day from the end of February: 2025-02-13.
        assertEquals("2025-02-13 2025-02-13", monthAndNext("2024-02-14", 4, 4, "2025-02-01"));
    }
}
