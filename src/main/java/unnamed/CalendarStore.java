/*
 * Keeps calendar events in an SQLite table and fills it from the form, from iCalendar files and
 * from the device calendar. Every import first builds a 27-slot String row indexed like the
 * table's columns. importIcs leaves that row in currentRow without an id for saveRow to insert,
 * while importFromPhone inserts each row itself. selectRow loads a row into currentRow and
 * currentRowId, which getColumn, addExceptDate and saveRow read, so a row must be selected or
 * imported before those are used. Repeat rules are stored as RecurrenceType, Interval,
 * DayOfWeekMask and PatternEndDate, which applyRule writes and describeRepeat turns into text.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;

import com.telsanor.winpim.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Calendar events in their own database, table main. Callers read columns by position: 1 Start,
 * 2 End (yyyy-MM-dd HH:mm), 3 Subject, 4 Location, 5 Body, 7 Attachments, 8 ReminderTimeBeforeStart
 * (minutes, -1 none), 9 Contacts, 12 Style, 13-16 the repeat rule, 17 ExceptList (yyyy-MM-dd
 * dates), 19 DeletedTime, 20 MODIFYTIME, 21 CREATETIME, 26 UID.
 */
public class CalendarStore extends SqliteStore {
    /**
     * Date formatting, parsing and list helpers used by every method here.
     */
    public AppUtils dates;
    /**
     * One string per column in table order; null until selectRow finds a row or importIcs
     * succeeds, and left unchanged when either fails.
     */
    public String[] currentRow;
    /**
     * ROWID of currentRow as text, or null after importIcs.
     */
    public String currentRowId;
    /** Set before saveRow to save the edit of this one occurrence as a single event. */
    public Date exceptDate;
    /**
     * Calendar names indexed by Style 0-11; loadSettings fills only 3-11, so 0-2 stay null.
     */
    public String[] titles = new String[12];
    /**
     * Text colours indexed by Style; all zero until loadSettings replaces the array.
     */
    public int[] colors = new int[12];

    /**
     * Opens the store's database file through SqliteStore and makes sure the table exists before
     * any query runs.
     */
    public CalendarStore(Context context) {
        super(context, "calendar.wpxa");
        this.dates = new AppUtils();
        createTable();
    }

    public void createTable() {
        // The column order fixes the positions used in the rest of the class, ROWID at 0 through
        // UID at 26, 27 columns in all, matching newRow's array size. Because of if not exists, an
        // existing table is left as it is, so a column added here reaches only new databases.
        String sql = "CREATE TABLE if not exists Main (ROWID INTEGER PRIMARY KEY, ";
        sql = sql + "Start TEXT NOT NULL DEFAULT '', End TEXT NOT NULL DEFAULT '', Subject TEXT, Location TEXT, Body TEXT, EventFile TEXT, Attachments TEXT, ReminderTimeBeforeStart INTEGER NOT NULL DEFAULT '-1', Contacts TEXT, Sensitivity INTEGER NOT NULL DEFAULT '0', BusyStatus INTEGER NOT NULL DEFAULT '0', Style INTEGER NOT NULL DEFAULT '0', ";
        sql = sql + "RecurrenceType INTEGER NOT NULL DEFAULT '0', Interval INTEGER NOT NULL DEFAULT '0', DayOfWeekMask INTEGER NOT NULL DEFAULT '0', PatternEndDate TEXT NOT NULL DEFAULT '', ExceptList TEXT NOT NULL DEFAULT '', Categories TEXT NOT NULL DEFAULT '', DeletedTime TEXT NOT NULL DEFAULT '', ";
        sql = sql + "MODIFYTIME DATETIME, CREATETIME DATETIME, CREATOR TEXT, MODIFIER TEXT, READACCESS TEXT NOT NULL DEFAULT '', MODIFYACCESS TEXT NOT NULL DEFAULT '', UID TEXT)";
        this.database.execSQL(sql);
    }

    /**
     * saveRecord, with two additions. A row imported by importIcs keeps its ExceptList on insert.
     * With exceptDate set, the edit becomes a new single event with the form's dates (the editor
     * shows the occurrence's day) and the series gets that date excepted.
     */
    public String saveRow(String[] columns, String[] values, String rowId) {
        // A plain save when no single occurrence is being edited, or when the event is new even
        // though exceptDate is set.
        if ((this.exceptDate == null) || (rowId == null)) {
            // True only for an insert while currentRow holds a row without an id; in this class
            // only importIcs leaves that state.
            boolean imported = (rowId == null) && (this.currentRowId == null) && (this.currentRow != null);
            // The ExceptList from importIcs is held only in currentRow, so it is written by a
            // separate update once saveRecord has returned the new id.
            String id = saveRecord(columns, values, rowId);
            if (imported)
                this.database.execSQL("update main set ExceptList=? where ROWID=?", new Object[]{getColumn(17), id});
            return id;
        }
        // rowId names the series; passing null instead inserts the form's values as a new row.
        String id = saveRecord(columns, values, null);
        // The form's values may carry the series' repeat rule, so it is cleared to make the new
        // row a one-off event.
        this.database.execSQL("update main set RecurrenceType=0,Interval=0,DayOfWeekMask=0,PatternEndDate='',ExceptList='' where ROWID=?", new Object[]{id});
        // The series gets the occurrence's date in its ExceptList; addExceptDate also makes the
        // series, not the new event, the current row.
        addExceptDate(rowId, this.exceptDate);
        return id;
    }

    /**
     * id may be a UID or a ROWID because it goes through selectRow, and the update uses the
     * resolved currentRowId. The date is stored without its time and appended with a comma to the
     * list the row already had.
     */
    public void addExceptDate(String id, Date date) {
        selectRow(id);
        String list = this.dates.appendItem(getColumn(17), this.dates.formatDate(date, "yyyy-MM-dd"), ",");
        this.database.execSQL("update main set ExceptList=? where ROWID=?", new Object[]{list, this.currentRowId});
    }

    /**
     * Deletion only stamps DeletedTime with the current local time; the row stays in the table,
     * and fillEventList skips it because it lists only rows whose DeletedTime is empty.
     */
    public void markDeleted(String rowId) {
        this.database.execSQL("update main set DeletedTime=? where ROWID=?",
                new Object[]{this.dates.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss"), rowId});
    }

    /** Makes the row with this UID, or else this ROWID, the current row. */
    public boolean selectRow(String id) {
        // UID is tried first, so an id that matches both one row's UID and another row's ROWID
        // selects the UID's row.
        Cursor cursor = this.database.rawQuery("select * from main where UID=?", new String[]{id});
        if (cursor.getCount() == 0) {
            cursor.close();
            cursor = this.database.rawQuery("select * from main where ROWID=?", new String[]{id});
        }
        // When neither query finds a row, currentRow and currentRowId keep their previous values.
        boolean found = cursor.moveToFirst();
        if (found) {
            this.currentRow = new String[cursor.getColumnCount()];
            for (int i = 0; i < this.currentRow.length; i++)
                this.currentRow[i] = cursor.getString(i);
            // ROWID is the first declared column, so select * returns it at index 0.
            this.currentRowId = this.currentRow[0];
        }
        cursor.close();
        return found;
    }

    /**
     * Needs a selected or imported row; an unset column reads as an empty string, so callers never
     * get null.
     */
    public String getColumn(int index) {
        String value = this.currentRow[index];
        return (value == null) ? "" : value;
    }

    public String getCurrentRowId() {
        return this.currentRowId;
    }

    public void beginTransaction() {
        this.database.beginTransaction();
    }

    /**
     * Only marks the open transaction as successful; the order is beginTransaction, then this,
     * then finishTransaction.
     */
    public void commitTransaction() {
        this.database.setTransactionSuccessful();
    }

    /**
     * Keeps the transaction's changes only if commitTransaction came first and rolls them back
     * otherwise, so it belongs after a failure as well.
     */
    public void finishTransaction() {
        this.database.endTransaction();
    }

    /** Adds the live events matching where as list rows, id "a_"+ROWID. */
    public void fillEventList(List<Map<String, Object>> list, String where) {
        // where is pasted into the SQL after and, so it must be a complete condition on main's
        // columns. Ordering by the Start text is chronological because dates are stored as
        // yyyy-MM-dd HH:mm.
        Cursor cursor = this.database.rawQuery("select ROWID,ifnull(Subject,''),ifnull(Body,''),Start,ifnull(Location,''),RecurrenceType,Style from main where DeletedTime='' and " + where + " order by Start", null);
        while (cursor.moveToNext()) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("icon", android.R.drawable.ic_menu_my_calendar);
            row.put("subject", this.dates.getTitle(cursor.getString(1), cursor.getString(2)));
            // trim drops the trailing space when an event has no location.
            row.put("time_loc", (cursor.getString(3) + " " + cursor.getString(4)).trim());
            row.put("id", "a_" + cursor.getString(0));
            row.put("repeat", cursor.getInt(5));
            row.put("style", cursor.getInt(6));
            list.add(row);
        }
        cursor.close();
    }

    /** Style 0 none, 1 holiday, 2 birthday, 3-11 the calendars. */
    public void loadSettings() {
        // The index is the Style value: twelve colours for styles 0-11.
        this.colors = new int[]{Color.BLACK, 0xFFE53E35, 0xFFE69304, 0xFF398DEE, 0xFF0AB43C, 0xFF8E44AD, 0xFF16A085, 0xFFD35400, 0xFF2C3E50, 0xFFC2185B, 0xFF7F8C8D, 0xFF6D4C41};
        // Styles 3-11 are named with the calendar string and the numbers 1-9, so style 5 becomes
        // calendar 3.
        for (int i = 3; i <= 11; i++)
            this.titles[i] = this.context.getString(R.string.calendar) + " " + (i - 2);
    }

    public String calendarTitle(int style) {
        // Gives null for styles 0-2 and throws outside 0-11.
        return this.titles[style];
    }

    public int textColor(int style) {
        return this.colors[style];
    }

    /** A light tint of the style's colour. */
    public int backColor(int style) {
        int c = this.colors[style];
        // Each channel moves four fifths of the way to 255: 0 becomes (0 + 1020) / 5 = 204 and 255
        // stays 255, so style 0's black gives grey 204,204,204.
        return Color.rgb((Color.red(c) + 4 * 255) / 5, (Color.green(c) + 4 * 255) / 5, (Color.blue(c) + 4 * 255) / 5);
    }

    /**
     * Builds the repeat text from the stored rule fields: the frequency name, the interval when it
     * is above 1, a detail chosen by type and mask, and the end date when one is given.
     */
    public String describeRepeat(Date start, int type, int interval, int mask, Date end) {
        // RecurrenceType 0 means no repeat; types above 4 and a missing start get the same text.
        if ((type <= 0) || (type > 4) || (start == null))
            return this.context.getString(R.string.norepeat);
        int[] names = {0, R.string.byday, R.string.byweek, R.string.bymonth, R.string.byyear};
        int[] units = {0, R.string.days, R.string.weeks, R.string.monthes, R.string.years};
        String s = this.context.getString(names[type]);
        if (interval > 1)
            s = s + " (" + interval + " " + this.context.getString(units[type]) + ")";
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        int day = calendar.get(Calendar.DATE);
        // Days left in the month counting the start day itself, e.g. day 30 of a 31-day month
        // gives 2.
        String fromEnd = "" + (this.dates.getDaysInMonth(start) - day + 1);
        String weekday = this.dates.weekdayName(start);
        String month = this.dates.monthName(start);
        String week = "" + this.dates.getWeekOfMonth(start);
        String detail = "";
        // For monthly and yearly rules mask holds the option that applyRule stores: 0 the start's
        // day of month, 1 the n-th weekday, 3 the last weekday, 4 a day counted from the month's
        // end; any other value adds no detail. Day, weekday, week and month always come from the
        // start date and replace the |1, |2 and |3 markers in the strings.
        if (type == 2) {
            // Bit i is the weekday of 2017-5-15 plus i days, as RepeatActivity labels its boxes.
            for (int i = 0; i < 7; i++)
                if (this.dates.isBitSet(mask, i))
                    detail = this.dates.appendItem(detail, this.dates.weekdayName(this.dates.addDays(this.dates.toDate(2017, 5, 15), i)), ",");
        } else if ((type == 3) && (mask == 0))
            detail = this.context.getString(R.string.repeatmonth).replace("|1", "" + day);
        else if ((type == 3) && (mask == 1))
            detail = this.context.getString(R.string.repeatmonthweek).replace("|1", week).replace("|2", weekday);
        else if ((type == 3) && (mask == 3))
            detail = this.context.getString(R.string.repeatmonthlastweek).replace("|1", weekday);
        else if ((type == 3) && (mask == 4))
            detail = this.context.getString(R.string.repeatmonthlastday).replace("|1", fromEnd);
        else if ((type == 4) && (mask == 0))
            detail = this.context.getString(R.string.repeatyear).replace("|1", this.dates.formatDate(start, this.context.getString(R.string.dateformat)));
        else if ((type == 4) && (mask == 1))
            detail = this.context.getString(R.string.repeatyearweek).replace("|1", month).replace("|2", week).replace("|3", weekday);
        else if ((type == 4) && (mask == 3))
            detail = this.context.getString(R.string.repeatyearlastweek).replace("|1", month).replace("|2", weekday);
        else if ((type == 4) && (mask == 4))
            detail = this.context.getString(R.string.repeatyearlastday).replace("|1", month).replace("|2", fromEnd);
        if (detail.length() > 0)
            s = s + ", " + detail;
        // A null end adds no end date.
        if (end != null)
            s = s + ", " + this.context.getString(R.string.duedate) + " " + this.dates.formatDate(end, this.context.getString(R.string.full_date_format));
        return s;
    }

    /**
     * Reads the first VEVENT of an iCalendar file into the current row, which stays unsaved until
     * saveRow inserts it.
     */
    public boolean importIcs(String uri) {
        try {
            // The whole stream is read as UTF-8 and unfolded into logical lines before any
            // parsing; a continuation loses its single leading space or tab when joined.
            BufferedReader reader = new BufferedReader(new InputStreamReader(this.context.getContentResolver().openInputStream(Uri.parse(uri)), "UTF-8"));
            List<String> lines = new ArrayList<String>();
            String line;
            while ((line = reader.readLine()) != null) {
                // A line starting with a space or tab continues the previous one.
                if ((line.startsWith(" ") || line.startsWith("\t")) && (lines.size() > 0))
                    lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
                else
                    lines.add(line);
            }
            reader.close();
            // row stays null until BEGIN:VEVENT, so the properties of the calendar header are
            // skipped.
            String[] row = null;
            Date start = null;
            Date end = null;
            String duration = null;
            String rule = null;
            boolean inAlarm = false;
            boolean allDay = false;
            // Each line splits at its first colon into the parameters, whose text before any ';'
            // is the property name, and the value; lines without a colon are ignored.
            for (String text : lines) {
                int colon = text.indexOf(':');
                if (colon < 0)
                    continue;
                String params = text.substring(0, colon);
                // Names are upper-cased, so property names match in any case; values are compared
                // ignoring case only for BEGIN and END.
                String name = params.split(";")[0].toUpperCase();
                String value = text.substring(colon + 1);
                if (name.equals("BEGIN") && value.equalsIgnoreCase("VEVENT"))
                    row = newRow();
                else if (row == null)
                    continue;
                else if (name.equals("BEGIN") && value.equalsIgnoreCase("VALARM"))
                    inAlarm = true;
                else if (name.equals("END") && value.equalsIgnoreCase("VALARM"))
                    inAlarm = false;
                else if (name.equals("END") && value.equalsIgnoreCase("VEVENT"))
                    break;
                else if (inAlarm) {
                    // Only a relative trigger, whose value holds a P duration, sets the reminder:
                    // -PT15M stores 15. durationMinutes drops the sign, so a trigger after the
                    // start also gives a positive number.
                    if (name.equals("TRIGGER") && value.toUpperCase().contains("P"))
                        row[8] = "" + durationMinutes(value);
                } else if (name.equals("DTSTART")) {
                    start = icsDate(params, value);
                    // An 8-character value is the date-only form, which makes the event all-day.
                    allDay = value.length() == 8;
                } else if (name.equals("DTEND"))
                    end = icsDate(params, value);
                else if (name.equals("DURATION"))
                    duration = value;
                else if (name.equals("SUMMARY"))
                    row[3] = unescape(value);
                else if (name.equals("LOCATION"))
                    row[4] = unescape(value);
                else if (name.equals("DESCRIPTION"))
                    row[5] = unescape(value);
                else if (name.equals("RRULE"))
                    rule = value;
                else if (name.equals("EXDATE"))
                    for (String item : value.split(","))
                        row[17] = this.dates.appendItem(row[17], this.dates.formatDate(icsDate(params, item), "yyyy-MM-dd"), ",");
            }
            // Without a VEVENT or its DTSTART nothing is imported and the current row is left as
            // it was.
            if ((row == null) || (start == null))
                return false;
            // Times are set only after the loop because DTEND or DURATION may come after DTSTART.
            setTimes(row, start, end, allDay, duration);
            if (rule != null)
                applyRule(row, rule, start);
            this.currentRow = row;
            this.currentRowId = null;
            return true;
        } catch (Exception e) {
            // Any exception while opening, reading or parsing is printed and reported as false.
            e.printStackTrace();
            return false;
        }
    }

    /** Copies the events of the device calendar into the store and returns their number. */
    public int importFromPhone(Context ctx) {
        // The cursor indexes below follow this order, 0 for DTSTART up to 9 for DELETED.
        String[] fields = {CalendarContract.Events.DTSTART, CalendarContract.Events.DTEND, CalendarContract.Events.TITLE,
                CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DESCRIPTION, CalendarContract.Events.ALL_DAY,
                CalendarContract.Events.DURATION, CalendarContract.Events.RRULE, CalendarContract.Events.EXDATE, CalendarContract.Events.DELETED};
        Cursor cursor = ctx.getContentResolver().query(CalendarContract.Events.CONTENT_URI, fields, null, null, null);
        int count = 0;
        // A null cursor imports nothing.
        if (cursor == null)
            return 0;
        while (cursor.moveToNext()) {
            // Events the device calendar has marked deleted are skipped.
            if (cursor.getInt(9) == 1)
                continue;
            boolean allDay = cursor.getInt(5) == 1;
            String[] row = newRow();
            row[3] = cursor.getString(2);
            row[4] = cursor.getString(3);
            row[5] = cursor.getString(4);
            Date start = phoneDate(cursor.getLong(0), allDay);
            // DTEND is null for repeating events in the device calendar, and DURATION then gives
            // the end.
            setTimes(row, start, cursor.isNull(1) ? null : phoneDate(cursor.getLong(1), allDay), allDay, cursor.getString(6));
            if (cursor.getString(7) != null)
                applyRule(row, cursor.getString(7), start);
            // Each EXDATE item keeps only the text after its last ';' and is read without
            // parameters, so it counts as UTC when it ends in Z and as local time otherwise.
            if (cursor.getString(8) != null)
                for (String item : cursor.getString(8).split(","))
                    row[17] = this.dates.appendItem(row[17], this.dates.formatDate(icsDate("", item.substring(item.lastIndexOf(';') + 1)), "yyyy-MM-dd"), ",");
            String now = this.dates.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd HH:mm:ss");
            row[20] = now;
            row[21] = now;
            // Every event gets a fresh UID, so running the import again inserts the same events
            // again.
            row[26] = this.dates.newUid();
            String names = "";
            String marks = "";
            List<Object> args = new ArrayList<Object>();
            // Starting at column 1 lets SQLite assign ROWID; null slots are left out and take the
            // table's defaults, such as Style 0 and an empty DeletedTime.
            for (int i = 1; i < row.length; i++) {
                if (row[i] == null)
                    continue;
                names = names + (names.length() > 0 ? "," : "") + getColumnName(i);
                marks = marks + (marks.length() > 0 ? "," : "") + "?";
                args.add(row[i]);
            }
            // One insert with bound values per event; count is the number of rows inserted.
            this.database.execSQL("insert into main (" + names + ") values (" + marks + ")", args.toArray());
            count++;
        }
        cursor.close();
        return count;
    }

    /**
     * One slot per table column; ReminderTimeBeforeStart starts at -1, no reminder, and ExceptList
     * starts empty so EXDATE items can be appended.
     */
    private String[] newRow() {
        String[] row = new String[27];
        row[8] = "-1";
        row[17] = "";
        return row;
    }

    /** An all-day end is exclusive in iCalendar and in the device calendar, so it moves back a day. */
    private void setTimes(String[] row, Date start, Date end, boolean allDay, String duration) {
        // Without DTEND the end is the start plus DURATION, or the start itself when there is
        // none; PT1H30M from 10:00 gives 11:30.
        if (end == null)
            end = new Date(start.getTime() + ((duration == null) ? 0 : durationMinutes(duration) * 60000L));
        // An all-day event whose end is the next day thus ends on its start date; an end equal to
        // the start is left alone.
        if (allDay && end.after(start))
            end = this.dates.addDays(end, -1);
        // A date-only start is midnight, so an all-day event is stored with the time 00:00.
        row[1] = this.dates.formatDate(start, "yyyy-MM-dd HH:mm");
        row[2] = this.dates.formatDate(end, "yyyy-MM-dd HH:mm");
    }

    /**
     * RRULE FREQ, INTERVAL, BYDAY, BYMONTHDAY, UNTIL and COUNT into RecurrenceType, Interval,
     * DayOfWeekMask and PatternEndDate; COUNT ends the series on the day of its last occurrence.
     */
    private void applyRule(String[] row, String rule, Date start) {
        int type = 0;
        int mask = 0;
        int option = 0;
        int count = 0;
        // Interval defaults to 1 when the rule has no INTERVAL.
        row[14] = "1";
        // The rule is upper-cased as a whole, so keys, weekday codes and the UNTIL value are all
        // matched in upper case.
        for (String part : rule.toUpperCase().split(";")) {
            String[] pair = part.split("=", 2);
            if (pair.length < 2)
                continue;
            // DAILY maps to 1 up to YEARLY to 4; any other value, such as HOURLY, gives 0, no
            // repeat.
            if (pair[0].equals("FREQ"))
                type = Math.max(0, Arrays.asList("", "DAILY", "WEEKLY", "MONTHLY", "YEARLY").indexOf(pair[1]));
            else if (pair[0].equals("INTERVAL"))
                row[14] = pair[1];
            else if (pair[0].equals("UNTIL"))
                row[16] = this.dates.formatDate(icsDate("", pair[1]), "yyyy-MM-dd");
            else if (pair[0].equals("COUNT"))
                count = this.dates.toInt(pair[1]);
            else if (pair[0].equals("BYMONTHDAY") && pair[1].startsWith("-"))
                option = 4;
            else if (pair[0].equals("BYDAY"))
                for (String item : pair[1].split(",")) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(start);
                    // The weekday code is the item's last two letters; setting DAY_OF_WEEK moves
                    // to that weekday in the start's week, and dates.getDayOfWeek of that date
                    // gives the bit, so the mask uses AppUtils' weekday numbering.
                    calendar.set(Calendar.DAY_OF_WEEK, Arrays.asList("", "SU", "MO", "TU", "WE", "TH", "FR", "SA").indexOf(item.substring(item.length() - 2)));
                    mask = this.dates.setBit(mask, this.dates.getDayOfWeek(calendar.getTime()));
                    // 2TU is the n-th weekday of the month, -1TU the last one.
                    if (item.length() > 2)
                        option = item.startsWith("-") ? 3 : 1;
                }
        }
        // A weekly rule without BYDAY repeats on the start's weekday.
        if ((type == 2) && (mask == 0))
            mask = this.dates.setBit(0, this.dates.getDayOfWeek(start));
        row[13] = "" + type;
        // DayOfWeekMask holds the weekday bits for weekly rules and the option for the others:
        // FREQ=MONTHLY;BYDAY=-1FR gives type 3 and option 3, the last Friday, and BYMONTHDAY=-1
        // gives 4. A positive BYMONTHDAY leaves 0, the start's day of month.
        row[15] = "" + ((type == 2) ? mask : option);
        // COUNT is handled after the loop, so it overrides any UNTIL.
        if (count > 0) {
            // The n-th occurrence lies within n intervals of the start and no unit is longer than a
            // year, so count intervals counted in years, and one more, hold them all.
            int interval = Math.max(1, this.dates.toInt(row[14]));
            // FREQ=WEEKLY;COUNT=3 searches from the start's day over 3 * 1 + 1 = 4 years and takes
            // the third date found; if fewer are found, the last one is used.
            List<Date> days = CalendarFragment.occurrences(this.dates, start, type, interval, this.dates.toInt(row[15]), null, this.dates.truncateToDay(start),
                    this.dates.addToField(Calendar.YEAR, start, count * interval + 1));
            row[16] = this.dates.formatDate(days.get(Math.min(count, days.size()) - 1), "yyyy-MM-dd");
        }
    }

    /** yyyyMMdd or yyyyMMddTHHmmss, in UTC with a Z, in the TZID zone, or else local. */
    private Date icsDate(String params, String value) {
        // The format is chosen by length: 8 characters is a date only, anything else the date-time
        // form.
        SimpleDateFormat format = new SimpleDateFormat((value.length() == 8) ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss");
        // A trailing Z wins over TZID; the zone id is the parameter text after TZID= up to the
        // next ';', with quotes removed, and TimeZone.getTimeZone gives GMT for an id it does not
        // know.
        int zone = params.toUpperCase().indexOf("TZID=");
        if (value.endsWith("Z"))
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        else if (zone >= 0)
            format.setTimeZone(TimeZone.getTimeZone(params.substring(zone + 5).split(";")[0].replace("\"", "")));
        // This parse returns null instead of throwing when the value does not fit, and stops
        // before the trailing Z without error.
        return format.parse(value, new ParsePosition(0));
    }

    /** An all-day time of the device calendar is midnight UTC; it becomes local midnight of that day. */
    private Date phoneDate(long millis, boolean allDay) {
        if (!allDay)
            return new Date(millis);
        // Formatting the instant in UTC gives the stored calendar day; read in a zone west of UTC,
        // the same instant would fall on the previous day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return this.dates.parseDate(format.format(new Date(millis)));
    }

    /** An iCalendar duration such as -PT15M, P1D or P3600S, in minutes and without its sign. */
    private int durationMinutes(String text) {
        int total = 0;
        int number = 0;
        // Digits build up a number that the next unit letter multiplies; every other character,
        // such as '-', 'P' or 'T', resets it to 0.
        for (char c : text.toUpperCase().toCharArray()) {
            if (Character.isDigit(c)) {
                number = number * 10 + (c - '0');
                continue;
            }
            if (c == 'W')
                total += number * 10080;
            else if (c == 'D')
                total += number * 1440;
            else if (c == 'H')
                total += number * 60;
            else if (c == 'M')
                total += number;
            else if (c == 'S')
                total += number / 60;
            // P1DT2H gives 1440 + 120 = 1560; seconds are rounded down per group, so PT90S gives
            // 1.
            number = 0;
        }
        return total;
    }

    /**
     * Turns the iCalendar escapes for newline, comma, semicolon and backslash back into those
     * characters.
     */
    private String unescape(String text) {
        return text.replace("\\n", "\n").replace("\\N", "\n").replace("\\,", ",").replace("\\;", ";").replace("\\\\", "\\");
    }
}
