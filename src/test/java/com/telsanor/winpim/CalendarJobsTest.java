/*
 * Robolectric tests that drive the main screen through the calendar: selecting in the month grid
 * and its event list, the day view's week strip under the zh locale, and opening an .ics file into
 * the event editor. Events are written straight into the store with saveRecord and SQL literal
 * values. Grids are measured and laid out by hand so their cell views exist before clicks.
 */
package com.telsanor.winpim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AppUtils;
import unnamed.CalendarFragment;
import unnamed.CalendarStore;
import unnamed.DayFragment;

@RunWith(RobolectricTestRunner.class)
public class CalendarJobsTest {
    final AppUtils utils = new AppUtils();
    /**
     * The assertions rely on this store seeing what the activities save.
     */
    final CalendarStore store = new CalendarStore(RuntimeEnvironment.getApplication());

    /** The main screen on the calendar tab, showing the month of the date. */
    MainActivity calendarTab(String date) {
        MainActivity main = start(new Intent());
        main.findViewById(R.id.rbCalendar).performClick();
        // Runs the pending main-thread work from the click, such as the fragment change, before
        // showDate is called.
        ShadowLooper.idleMainLooper();
        main.calendarFragment.showDate(utils.parseDate(date));
        return main;
    }

    MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    void event(String start, String end, String subject, int type, int mask) {
        // Quotes the text fields as SQL literals; Location is always Pool and Interval 1, and a
        // null rowId makes this an insert.
        store.saveRecord("Start,End,Subject,Location,RecurrenceType,Interval,DayOfWeekMask".split(","),
                new String[]{"'" + start + "'", "'" + end + "'", "'" + subject + "'", "'Pool'", "" + type, "1", "" + mask}, null);
    }

    static GridView grid(CalendarFragment fragment, int id) {
        GridView grid = fragment.getView().findViewById(id);
        // The width is fixed at 700 and the height left unmeasured, then the grid is laid out 2000
        // tall, so every cell has a child view that getChildAt can return.
        grid.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        grid.layout(0, 0, 700, 2000);
        return grid;
    }

    static String row(ListView list, int i) {
        // Builds the item view from the adapter and joins its two text lines with a space.
        View item = list.getAdapter().getView(i, null, list);
        return ((TextView) item.findViewById(android.R.id.text1)).getText() + " " + ((TextView) item.findViewById(android.R.id.text2)).getText();
    }

    @Test
    public void monthViewSelectsADayListsItsEventsAndStartsANewOneOnIt() {
        // The first insert into this test's database, so its ROWID and id are 1.
        event("2024-06-14 09:00", "2024-06-14 10:00", "Dentist", 0, 0);
        // Every week on Monday and Wednesday from Mon 2024-06-03 to 2024-06-26, without 2024-06-12.
        store.saveRecord("Start,End,Subject,RecurrenceType,Interval,DayOfWeekMask,PatternEndDate,ExceptList".split(","),
                new String[]{"'2024-06-03 09:00'", "'2024-06-03 10:00'", "'Swim'", "2", "1", "5", "'2024-06-26'", "'2024-06-12'"}, null);
        MainActivity main = calendarTab("2024-05-08");
        CalendarFragment month = main.calendarFragment;
        assertEquals("May 2024", ((TextView) main.findViewById(R.id.lblInfo)).getText().toString());
        month.showDate(utils.parseDate("2024-06-03"));
        assertEquals("June 2024", ((TextView) main.findViewById(R.id.lblInfo)).getText().toString());
        String marked = "";
        // Marked days: Mondays 3, 10, 17, 24, Wednesdays 5, 19, 26 with the 12th excepted, and the
        // 14th for the dentist.
        for (int i = 0; i < 42; i++) if (month.days[i].size() > 0) marked += utils.addDays(month.baseDate, i).getDate() + " ";
        assertEquals("3 5 10 14 17 19 24 26 ", marked);
        // The grid starts on Sunday 2024-05-26; the 14th is cell 19.
        GridView grid = grid(month, R.id.gridMonth);
        grid.performItemClick(grid.getChildAt(19), 19, 19);
        assertEquals(utils.parseDate("2024-06-14"), month.getSelectedDate());
        ListView events = month.getView().findViewById(R.id.lvEvents);
        assertEquals("Dentist 09:00-10:00 Pool", row(events, 0));
        events.performItemClick(null, 0, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("1", open.getStringExtra("id"));
        // A single event opens by id alone; only series occurrences carry a date.
        assertNull(open.getStringExtra("date"));

        // A new item starts on the selected day, 2024-06-14.
        main.NewItem(null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("2024-06-14", intent.getStringExtra("date").substring(0, 10));
        EventActivity editor = Robolectric.buildActivity(EventActivity.class, intent).setup().get();
        ((TextView) editor.findViewById(R.id.txtSubject)).setText("Lunch");
        editor.findViewById(R.id.lblSave).performClick();
        // Hands the editor's result back to the main activity, which refreshes the list to Dentist
        // and Lunch.
        shadowOf(main).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals(2, events.getAdapter().getCount());

        // One occurrence of the series opens with its date.
        grid = grid(month, R.id.gridMonth);
        // Cell 22 is 2024-06-17, a Monday of the series.
        grid.performItemClick(grid.getChildAt(22), 22, 22);
        events.performItemClick(null, 0, 0);
        open = shadowOf(main).getNextStartedActivity();
        // The series was the second row stored, hence id 2.
        assertEquals("2 2024-06-17", open.getStringExtra("id") + " " + open.getStringExtra("date"));
    }

    @Test
    @Config(qualifiers = "zh")
    public void dayViewShowsTheWeekStripWithLunarDaysAndMarksAndSwitchesWithTheMonth() {
        // Every Monday and Wednesday from Monday 2024-05-06.
        event("2024-05-06 09:00", "2024-05-06 10:00", "Swim", 2, 5);
        MainActivity main = calendarTab("2024-05-08");
        // In May 2024 the grid starts on Sunday 2024-04-28, so cell 10 is 2024-05-08, which
        // calendarTab already selected.
        GridView grid = grid(main.calendarFragment, R.id.gridMonth);
        // A tap on the selected day opens the day view.
        grid.performItemClick(grid.getChildAt(10), 10, 10);
        ShadowLooper.idleMainLooper();
        DayFragment day = main.dailyFragment;
        assertEquals(day, main.getFragmentManager().findFragmentById(R.id.body));
        assertEquals(utils.parseDate("2024-05-08"), day.getSelectedDate());
        GridView week = grid(day, R.id.gridWeek);
        String strip = "";
        // The week of 2024-05-08 runs from Sunday 5 to Saturday 11; the asterisks mark the series
        // days, Monday 6 and Wednesday 8.
        for (int i = 0; i < 7; i++) {
            View cell = week.getChildAt(i);
            // The resource a cell's drawable was created from tells whether it shows the dot8
            // event mark.
            int mark = shadowOf(((ImageView) cell.findViewById(R.id.title_img)).getDrawable()).getCreatedFromResId();
            strip += "" + ((TextView) cell.findViewById(R.id.title_day)).getText() + ((TextView) cell.findViewById(R.id.title_lunar)).getText() + (mark == R.drawable.dot8 ? "* " : " ");
        }
        assertEquals("5廿七 6廿八* 7廿九 8四月* 9初二 10初三 11初四 ", strip);
        assertEquals("Swim 09:00-10:00 Pool", row((ListView) day.getView().findViewById(R.id.lvEvents), 0));

        // Tapping the header returns to the month view with the same date still selected.
        main.findViewById(R.id.lblInfo).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(main.calendarFragment, main.getFragmentManager().findFragmentById(R.id.body));
        assertEquals(utils.parseDate("2024-05-08"), main.calendarFragment.getSelectedDate());
    }

    @Test
    public void icsFileOpenedFillsTheEditorAndIsStoredOnSave() throws Exception {
        File ics = new File(RuntimeEnvironment.getApplication().getCacheDir(), "party.ics");
        try (FileWriter writer = new FileWriter(ics)) {
            // Every two years, three times: 2024, 2026 and 2028, hence until 2028. The alarm is 15
            // minutes before the start.
            writer.write("BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\nDTSTART:20240601T100000\r\nDTEND:20240601T110000\r\nSUMMARY:Party\r\n"
                    + "RRULE:FREQ=YEARLY;INTERVAL=2;COUNT=3\r\nBEGIN:VALARM\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(ics), "text/calendar");
        // Opening the file starts the editor already filled in, and nothing is stored until Save.
        MainActivity main = start(view);
        EventActivity editor = Robolectric.buildActivity(EventActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Party", EventEditTest.text(editor, R.id.txtSubject));
        assertEquals("2024-06-01 10:00 - 2024-06-01 11:00", EventEditTest.times(editor));
        assertEquals("Yearly (2 years), Every year on Jun 1, until Jun 1, 2028", EventEditTest.text(editor, R.id.lblRepeatDetails));
        assertEquals("0", store.queryToText("select count(*) from main"));
        editor.findViewById(R.id.lblSave).performClick();
        // Fields come back joined by separator 1, which is replaced with | for a readable expected
        // value.
        assertEquals("2024-06-01 10:00|2024-06-01 11:00|Party|15|4|2028-06-01", store.queryToText("select Start,End,Subject,ReminderTimeBeforeStart,RecurrenceType,PatternEndDate from main")
                .replace(AppUtils.getSeparator(1), "|"));
    }
}
