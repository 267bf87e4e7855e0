/*
 * Shows a grid of day cells around the selected date with event counts, and lists the selected
 * day's events, read from CalendarStore with repeating events expanded. onCreateView wires up the
 * grid, swipes and list, then calls showDate. showDate recomputes baseDate, reloads days through
 * loadDays and passes the marks and selection to the CellAdapter. Until onCreateView has made the
 * adapter, showDate only stores the date. The layout, grid, cellCount, firstCell, title, step and
 * otherView hooks decide which period is shown, and the rest of the code goes through them.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telsanor.winpim.EventActivity;
import com.telsanor.winpim.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The month view: a grid of six weeks from the Sunday before the month's first day, the days with
 * events marked, and the selected day's events below. DayFragment shows one week the same way.
 */
public class CalendarFragment extends Fragment {
    public AppUtils utils = new AppUtils();
    /**
     * The view starts on today, truncated to the start of the day.
     */
    public Date selectedDate = utils.truncateToDay(new Date(System.currentTimeMillis()));
    public Date baseDate;
    public CellAdapter cellAdapter;
    public ListView listView;
    public TextView infoLabel;
    public TextView dayLabel;
    /**
     * There is one event list per grid cell, in the same order as the cells. showDate refills it
     * each time, and the list view shows the entry at the selected index.
     */
    public List<Map<String, Object>>[] days;

    public int layout() { return R.layout.fragment_calendar; }
    public int grid() { return R.id.gridMonth; }
    /**
     * Six weeks of seven days, so any month fits whatever weekday it starts on.
     */
    public int cellCount() { return 42; }
    /** The first cell: the Sunday on or before the first day of the date's month. */
    public Date firstCell(Date date) {
        Date first = utils.setDayOfMonth(date, 1);
        // (getDayOfWeek + 1) % 7 is the number of days back to Sunday when getDayOfWeek counts
        // Monday as 0, as the weekly mask in occurrences does. A Wednesday (2) goes back 3 days,
        // and a Sunday (6) goes back none.
        return utils.addDays(first, -((utils.getDayOfWeek(first) + 1) % 7));
    }
    public String title() { return utils.formatMonth(selectedDate); }
    /**
     * The step is taken from selectedDate rather than from the first cell, so a swipe keeps the
     * same day number in the next month.
     */
    public Date step(int n) { return utils.addToField(Calendar.MONTH, selectedDate, n); }
    /** The "view" extra of the calendar_view broadcast that switches to the other view: "1" day, "0" month. */
    public String otherView() { return "1"; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(layout(), container, false);
        // The date argument comes with the calendar_view broadcast; it is taken once.
        if (getArguments() != null && getArguments().getString("date") != null) {
            selectedDate = utils.truncateToDay(utils.parseDate(getArguments().getString("date")));
            // Removing the argument means a later re-creation of the view keeps the date the user
            // moved to, instead of jumping back to the broadcast's date.
            getArguments().remove("date");
        }
        // lblInfo is looked up in the activity's layout, not the fragment's, so the hosting
        // activity must provide it. A click on this title switches to the other view.
        infoLabel = (TextView) getActivity().findViewById(R.id.lblInfo);
        infoLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView(selectedDate);
            }
        });
        dayLabel = (TextView) view.findViewById(R.id.lblDay);
        listView = (ListView) view.findViewById(R.id.lvEvents);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Each row is a map built by loadDays.
                Map<String, Object> row = (Map<String, Object>) parent.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), EventActivity.class).putExtra("id", (String) row.get("id"));
                // An occurrence of a repeating event is opened with its day.
                if (row.containsKey("date")) intent.putExtra("date", (String) row.get("date"));
                // Request code 1. onActivityResult reloads the view when EventActivity returns
                // RESULT_OK.
                startActivityForResult(intent, 1);
            }
        });
        // CellAdapter is an inner class, so its getCount follows this fragment's cellCount().
        cellAdapter = new CellAdapter(getActivity(), firstCell(selectedDate));
        GridView grid = (GridView) view.findViewById(grid());
        grid.setAdapter(cellAdapter);
        // A tap selects the day; a tap on the selected day switches to the other view.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // baseDate is the first cell set by the last showDate, so the position is a day
                // offset from it.
                Date date = utils.addDays(baseDate, position);
                if (utils.daysBetween(date, selectedDate) == 0) switchView(date);
                else showDate(date);
            }
        });
        // A sideways swipe over the grid shows the next or the previous month (or week).
        final GestureDetector swipe = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Mostly vertical flings are left unhandled. A leftward fling (negative velocityX)
                // moves forward one period, and a rightward fling moves back.
                if (Math.abs(velocityX) <= Math.abs(velocityY)) return false;
                showDate(step(velocityX < 0 ? 1 : -1));
                return true;
            }
        });
        grid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Events the detector does not consume return false, which leaves taps to the
                // grid's item click listener.
                return swipe.onTouchEvent(event);
            }
        });
        LinearLayout names = (LinearLayout) view.findViewById(R.id.weekNames);
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(getActivity());
            // The header names come from the first seven cells, so they follow the weekday on
            // which firstCell starts.
            name.setText(utils.weekdayName(utils.addDays(cellAdapter.getBaseDate(), i)));
            name.setGravity(Gravity.CENTER);
            names.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        showDate(selectedDate);
        return view;
    }

    /** Selects the date, shows its month (or week) with the event marks, and lists its events. */
    public void showDate(Date date) {
        selectedDate = utils.truncateToDay(date);
        // Before onCreateView has run, only the date is stored, and the views are filled on
        // creation.
        if (cellAdapter == null) return;
        baseDate = firstCell(selectedDate);
        // Events are queried again on every call, so marks and the list reflect any edits.
        days = loadDays(getActivity(), baseDate, cellCount());
        String[] marks = new String[cellCount()];
        // A cell's mark is its event count as text, or an empty string when it has no events.
        for (int i = 0; i < marks.length; i++) marks[i] = days[i].isEmpty() ? "" : "" + days[i].size();
        // The selected cell index is the number of days since the first cell. Because firstCell is
        // at most six days before the month's first day, day 31 lands at index 36 at most, inside
        // the 42 cells.
        int selected = utils.daysBetween(selectedDate, baseDate);
        cellAdapter.setBaseDate(baseDate);
        cellAdapter.setMarks(marks);
        cellAdapter.setSelectedIndex(selected);
        cellAdapter.notifyDataSetChanged();
        listView.setAdapter(new CalendarAdapter.NoteListAdapter(getActivity(), days[selected], android.R.layout.simple_list_item_2,
                new String[]{"subject", "time_loc"}, new int[]{android.R.id.text1, android.R.id.text2}, true));
        infoLabel.setText(title());
        // dayLabel is null when the layout has no lblDay, so the full-date label is optional.
        if (dayLabel != null) dayLabel.setText(utils.formatDate(selectedDate, getString(R.string.fullday)));
    }

    public Date getSelectedDate() {
        return selectedDate;
    }

    /** A new event on the selected day at the next full hour, unless a stored date is given. */
    public void newEvent(String date) {
        Date now = new Date(System.currentTimeMillis());
        // The start is the selected day at the hour after the current one, capped at 23. At 14:20
        // it gives 15:00, and at 23:40 it gives 23:00 on the same day.
        Date start = new Date(selectedDate.getYear(), selectedDate.getMonth(), selectedDate.getDate(), Math.min(23, now.getHours() + 1), 0);
        startActivityForResult(new Intent(getActivity(), EventActivity.class)
                .putExtra("date", date != null ? date : utils.formatDate(start, "yyyy-MM-dd HH:mm")), 1);
    }

    /** MainActivity's receiver puts the other view in its place. */
    public void switchView(Date date) {
        // setPackage limits the broadcast to receivers in this app.
        getActivity().sendBroadcast(new Intent("calendar_view").setPackage(getActivity().getPackageName())
                .putExtra("view", otherView()).putExtra("date", utils.formatDate(date, "yyyy-MM-dd")));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) showDate(selectedDate);
    }

    /**
     * The events of count days from first, one row list per day (keys id, subject, time_loc, style,
     * and date for an occurrence of a repeating event), sorted by time. An event lasting several days
     * is on each of them; a repeating one on the days it falls, except the dates in its ExceptList.
     */
    public static List<Map<String, Object>>[] loadDays(Context context, Date first, int count) {
        AppUtils u = new AppUtils();
        List<Map<String, Object>>[] days = new List[count];
        for (int i = 0; i < count; i++) days[i] = new ArrayList<>();
        // last is exclusive: count days after first.
        Date last = u.addDays(first, count);
        Cursor cursor = new CalendarStore(context).database.rawQuery("select ROWID,Start,End,Subject,Body,Location,Style,RecurrenceType,Interval,DayOfWeekMask,PatternEndDate,ExceptList"
                + " from main where DeletedTime='' and Start<? and (RecurrenceType>0 or End>=?)", new String[]{u.formatDate(last, "yyyy-MM-dd"), u.formatDate(first, "yyyy-MM-dd")});
        while (cursor.moveToNext()) {
            Date start = u.parseDate(cursor.getString(1)), end = u.parseDate(cursor.getString(2));
            if (start == null) continue;
            // A missing end, or one before the start, makes the event a single moment at its
            // start.
            if (end == null || end.before(start)) end = start;
            // span is the number of whole days from start to end, so an event ending the next day
            // covers two cells.
            int span = u.daysBetween(end, start), type = cursor.getInt(7);
            boolean allDay = u.isDateSet(start) && u.isDateSet(end);
            String time = allDay ? context.getString(R.string.allday) : u.formatDate(start, "HH:mm") + "-" + u.formatDate(end, "HH:mm");
            // The search begins span days before first, so an occurrence that starts earlier but
            // is still running on the first cell is found.
            for (Date day : occurrences(u, start, type, cursor.getInt(8), cursor.getInt(9), u.parseDate(cursor.getString(10)), u.addDays(first, -span), last)) {
                String date = u.formatDate(day, "yyyy-MM-dd");
                // Wrapping both the list and the date in commas matches only whole comma-separated
                // entries, so one date never matches inside another.
                if (("," + cursor.getString(11) + ",").contains("," + date + ",")) continue;
                // The occurrence fills cells from its own day to span days later, clipped to the
                // grid. An occurrence two days before first with a span of 3 fills cells 0 and 1.
                for (int i = Math.max(0, u.daysBetween(day, first)); i <= Math.min(count - 1, u.daysBetween(day, first) + span); i++) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("id", cursor.getString(0));
                    // The date is stored only for repeating events. The list click passes it on,
                    // so EventActivity opens that occurrence.
                    if (type > 0) row.put("date", date);
                    row.put("subject", u.getTitle(cursor.getString(3), cursor.getString(4)));
                    row.put("time_loc", (time + " " + (cursor.isNull(5) ? "" : cursor.getString(5))).trim());
                    row.put("style", cursor.getInt(6));
                    // The sort key is an empty string for all-day events, so they sort first.
                    // Other events use HH:mm, which sorts chronologically as text.
                    row.put("time", allDay ? "" : u.formatDate(start, "HH:mm"));
                    days[i].add(row);
                }
            }
        }
        cursor.close();
        for (List<Map<String, Object>> list : days) Collections.sort(list, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return ((String) a.get("time")).compareTo((String) b.get("time"));
            }
        });
        return days;
    }

    /**
     * The days from first (inclusive) to last (exclusive) on which a series starting at start falls.
     * The rule is stored as RepeatActivity returns it: type 0 none, 1 daily, 2 weekly, 3 monthly,
     * 4 yearly, every interval units, up to the end date; weekly mask bits 0 (Monday) to 6 (Sunday),
     * none meaning the start's weekday; monthly and yearly mask 0 the same date, 1 the same n-th
     * weekday, 2 the same lunar date, 3 the last such weekday, 4 the same n-th day from the month end.
     */
    public static List<Date> occurrences(AppUtils u, Date start, int type, int interval, int mask, Date end, Date first, Date last) {
        List<Date> found = new ArrayList<>();
        // The series start is truncated to the day, so its occurrences compare cleanly with the
        // day-based first and last.
        start = u.truncateToDay(start);
        // The end date is inclusive: the window is cut at the day after it when that comes sooner
        // than last.
        if (end != null && end.before(last)) last = u.addDays(u.truncateToDay(end), 1);
        // A non-repeating event, or any unknown type, yields at most its start day.
        if (type <= 0 || type > 4) {
            if (!start.before(first) && start.before(last)) found.add(start);
            return found;
        }
        // An interval of zero or less is treated as 1, so each pass moves forward at least one
        // period.
        interval = Math.max(1, interval);
        // Weekly series count whole weeks from the Monday of the start's week.
        Date monday = u.addDays(start, -u.getDayOfWeek(start));
        int weekday = u.getDayOfWeek(start);
        // Indexed by type, this gives the Calendar field that addToField advances for each period.
        int[] fields = {0, Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR};
        // The number of calendar months from start's month to first's month. getYear offsets
        // cancel in the difference.
        int months = (first.getYear() - start.getYear()) * 12 + first.getMonth() - start.getMonth();
        // Indexed by type, this gives how many periods separate start from first: days, whole
        // weeks from the start's Monday, months, or years.
        int[] units = {0, u.daysBetween(first, start), u.daysBetween(first, monday) / 7, months, months / 12};
        CalendarFields lunar = new CalendarFields();
        // Periods wholly before first are skipped; lunar months are shorter, so one more is kept.
        for (int k = Math.max(0, units[type] / interval - 1); ; k++) {
            // The base is start (or its Monday) moved by k * interval periods, computed afresh
            // each time so that month lengths do not accumulate drift.
            Date base = u.addToField(fields[type], type == 2 ? monday : start, k * interval);
            List<Date> dates = new ArrayList<>();
            if (type == 2) {
                // Weekly series take each masked weekday of the base week, or only the start's
                // weekday when the mask is 0.
                for (int i = 0; i < 7; i++) if (mask == 0 ? i == weekday : u.isBitSet(mask, i)) dates.add(u.addDays(base, i));
            } else if (type == 1 || mask == 0) {
                dates.add(base);
            } else if (mask == 1) {
                Date day1 = u.setDayOfMonth(base, 1);
                // The n-th weekday is the first matching weekday on or after the 1st, plus one
                // week for each week before the start's week of the month. A start on a second
                // Tuesday gives the first Tuesday plus 7 days.
                dates.add(u.addDays(day1, (weekday - u.getDayOfWeek(day1) + 7) % 7 + (u.getWeekOfMonth(start) - 1) * 7));
            } else if (mask == 2) {
                // The lunar date is recomputed from start each time and moved k * interval lunar
                // months or years. CalendarFields.add keeps the lunar day, or the last day of a
                // shorter month.
                lunar.setDate(start);
                lunar.add(type == 3 ? "m" : "yyyy", k * interval);
                dates.add(u.truncateToDay(lunar.getDate()));
            } else if (mask == 3) {
                dates.add(u.lastWeekdayOfMonth(base, weekday));
            } else {
                // This keeps the same distance from the month end. A start on the 29th of a 31-day
                // month is 2 days before the end, so in a 30-day month it becomes the 28th. Day 1
                // is the lowest allowed.
                dates.add(u.setDayOfMonth(base, Math.max(1, u.getDaysInMonth(base) - (u.getDaysInMonth(start) - start.getDate()))));
            }
            boolean more = false;
            for (Date date : dates) {
                if (!date.before(last)) continue;
                more = true;
                // Dates before start are dropped, such as masked weekdays earlier in the start's
                // own week.
                if (!date.before(first) && !date.before(start)) found.add(date);
            }
            // The loop stops at the first period with no date before last. Later periods only lie
            // further on, so none of them could add a date.
            if (!more) return found;
        }
    }

    /** The day cells: CalendarAdapter's cells for cellCount() days. */
    public class CellAdapter extends CalendarAdapter {
        public CellAdapter(Context context, Date baseDate) {
            super(context, baseDate);
        }

        @Override
        public int getCount() {
            // The grid shows exactly cellCount() cells, which matches the length of days and
            // marks.
            return cellCount();
        }
    }
}
