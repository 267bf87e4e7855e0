/*
 * Stores tasks in the SQLite table main of the app-private database tasks.wpxa, and turns rows
 * into the strings, list rows and descriptions the UI shows. queryRows runs a query and replaces
 * rowCache with the matched rows keyed by ROWID; loadRow then selects one of them as currentRow.
 * getField, computeNextRecurrence and the list builders all read currentRow, so a row must be
 * loaded before they are called. saveRecord builds its SQL from column names and already quoted
 * SQL literal values. When an update sets Status '2' on a recurring task, it also inserts the next
 * occurrence as a new row.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telsanor.winpim.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskDatabase implements DatabaseAccess {
    public SQLiteDatabase database;
    public AppUtils dates;
    /**
     * Holds only the rows of the latest queryRows call, keyed by the ROWID string from column 0;
     * each value is that row's columns in table order.
     */
    public Map<String, String[]> rowCache;
    /**
     * Filled lazily by getColumnName and kept for the life of this object.
     */
    public String[] columnNames;
    /**
     * Row most recently chosen by loadRow. With the column order createTable defines, index 1 is
     * Start, 2 End, 15 RecurrenceType, 16 Interval, 17 DayOfWeekMask, 18 PatternEndDate, 19
     * Regenerate and 25 CREATETIME.
     */
    public String[] currentRow;
    /**
     * Separators from AppUtils.getSeparator, which queryToText puts between rows and between
     * columns.
     */
    public String rowSeparator;
    public String columnSeparator;
    public String currentRowId;
    /**
     * Used by computeNextRecurrence when DayOfWeekMask is 2, where months or years are added
     * through CalendarFields.add.
     */
    public CalendarFields lunar;
    public Context context;

    public TaskDatabase(Context context) {
        this.dates = new AppUtils();
        this.rowCache = new HashMap<String, String[]>();
        this.lunar = new CalendarFields();
        this.database = context.openOrCreateDatabase("tasks.wpxa",
                Context.MODE_PRIVATE, null);
        this.rowSeparator = AppUtils.getSeparator(0);
        this.columnSeparator = AppUtils.getSeparator(1);
        this.context = context;
    }

    @Override
    public String saveRecord(String[] column, String[] value, String rowId) {
        String sql;
        // An update returns the given rowId; an insert returns the largest ROWID after the insert.
        // Entries of value may be rewritten in place: null becomes '', and when regenerating,
        // RecurrenceType becomes '0'.
        String result = rowId;
        String duration = "";
        String recurrenceValue = "";
        if (rowId == null)
            sql = buildInsertSql(column, value);
        else {
            // Position of RecurrenceType among the columns. It is needed later to clear that
            // column on the completed row and to copy its old value to the new row.
            int index = 0;
            for (int i = 0; i <= column.length - 1; i++) {
                if (column[i].equals("RecurrenceType")) {
                    index = i;
                    break;
                }
            }
            sql = "update main set ";
            boolean regenerating = false;
            for (int i = 0; i <= column.length - 1; i++) {
                // An update never changes CREATETIME or UID, and nameless columns are skipped. A
                // comma is added once the statement already holds its first '='.
                if ((column[i].equals("CREATETIME")) || (column[i].equals("UID")) || (column[i].length() <= 0)) continue;
                if (sql.indexOf("=") > 0)
                    sql = sql + ",";
                if (value[i] == null)
                    value[i] = "''";
                sql = sql + column[i] + "=" + value[i];
                // Setting Status to the literal '2' loads the stored row before the update runs,
                // so computeNextRecurrence works from the old Start, End and recurrence fields.
                if ((column[i].equals("Status")) && (value[i].equals("'2'"))) {
                    loadRow(rowId);
                    regenerating = true;
                    duration = computeNextRecurrence();
                }
            }
            // The updated row stops recurring, and its previous RecurrenceType value is kept for
            // the new row.
            if (regenerating) {
                recurrenceValue = value[index];
                value[index] = "'0'";
                sql = sql + "," + column[index] + "=" + value[index];
            }
            // Only the ROWID is bound as a parameter; every assigned value is part of the SQL
            // text.
            sql = sql + " where ROWID=?";
        }
        if (rowId == null)
            execute(sql);
        else
            this.database.execSQL(sql, new Object[]{rowId});
        if (rowId == null) {
            result = queryToText("select max(ROWID) from main");
        }
        if (duration.length() > 0) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date now = new Date(System.currentTimeMillis());
            // duration holds start,end,due from computeNextRecurrence, and the split keeps empty
            // fields. The third field becomes the new row's CREATETIME only when dates.parseDate
            // yields a date from it; otherwise the current time is used.
            String[] dateRange = duration.split(",", -1);
            Date startDate = this.dates.parseDate(dateRange[0]);
            Date endDate = this.dates.parseDate(dateRange[1]);
            Date createTime = null;
            if (dateRange.length > 2)
                createTime = this.dates.parseDate(dateRange[2]);
            if (createTime == null)
                createTime = now;
            // The new occurrence copies every submitted value, then replaces Start and End with
            // the next dates. It gets a fresh CREATETIME and MODIFYTIME and a UID of the current
            // milliseconds in hex. It is reset to Status 0, Complete 0 and no DateCompleted, and
            // keeps the original RecurrenceType.
            for (int i = 0; i <= column.length - 1; i++) {
                if (value[i] == null)
                    value[i] = "''";
                if (column[i].equals("Start"))
                    value[i] = ("'" + this.dates.formatDate(startDate, "yyyy-MM-dd") + "'");
                else if (column[i].equals("End"))
                    value[i] = ("'" + this.dates.formatDate(endDate, "yyyy-MM-dd") + "'");
                else if (column[i].equals("CREATETIME"))
                    value[i] = ("'" + formatter.format(createTime) + "'");
                else if (column[i].equals("MODIFYTIME"))
                    value[i] = ("'" + formatter.format(now) + "'");
                else if (column[i].equals("UID"))
                    value[i] = ("'" + Long.toHexString(System.currentTimeMillis()) + "'");
                else if (column[i].equals("Status"))
                    value[i] = "'0'";
                else if (column[i].equals("RecurrenceType"))
                    value[i] = recurrenceValue;
                else if (column[i].equals("Status"))
                    value[i] = "'0'";
                else if (column[i].equals("Complete"))
                    value[i] = "'0'";
                else if (column[i].equals("DateCompleted"))
                    value[i] = "''";
            }
            execute(buildInsertSql(column, value));
        }
        return result;
    }

    @Override
    public String getColumnName(int columnIndex) {
        // The query is used only for its column list, so the names come from the table even when
        // no row matches. An index past the last column gives an empty string.
        if (this.columnNames == null) {
            Cursor cursor = this.database.rawQuery("select * from main where ROWID=0", null);
            this.columnNames = new String[cursor.getColumnCount()];
            for (int i = 0; i < cursor.getColumnCount(); i++)
                this.columnNames[i] = cursor.getColumnName(i);
            cursor.close();
        }
        if (columnIndex >= this.columnNames.length) return "";
        return this.columnNames[columnIndex];
    }

    @Override
    public String queryToText(String query) {
        StringBuffer sb = new StringBuffer();
        // A NULL column leaves nothing between its separators, and a query with no rows gives an
        // empty string.
        Cursor cursor = this.database.rawQuery(query, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            if (sb.length() > 0)
                sb.append(this.rowSeparator);
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                if (!cursor.isNull(i)) {
                    String val = cursor.getString(i);
                    // Empty strings in the Style, SortValue and Regenerate columns, matched
                    // without regard to case, are returned as 0.
                    if (val.length() == 0) {
                        String columnName = cursor.getColumnName(i).toLowerCase();
                        if ((columnName.equals("style")) || (columnName.equals("sortvalue")) || (columnName.equals("regenerate"))) {
                            val = "0";
                        }
                    }
                    sb.append(val);
                }
                if (i < cursor.getColumnCount() - 1)
                    sb.append(this.columnSeparator);
            }
            cursor.moveToNext();
        }
        cursor.close();
        return new String(sb);
    }

    @Override
    public void execute(String sql) {
        this.database.execSQL(sql);
    }

    public void appendActiveTasks(List<Map<String, Object>> dataList, String filter) {
        // Only rows with an empty DeletedTime are listed. filter is SQL text appended after the
        // and, and queryRows orders the rows by Start.
        String rowIds = queryRows("", "DeletedTime='' and " + filter);
        if (rowIds.length() > 0) {
            String[] ids = rowIds.split(",", -1);
            for (int i = 0; i < ids.length; i++) {
                // Each loadRow hits rowCache, which queryRows has just filled. The map takes its
                // title from Subject and Body, its time_loc from Start and End, and its repeat
                // from RecurrenceType, and prefixes the id with t_.
                loadRow(ids[i]);
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("icon", R.drawable.task_normal);
                row.put("subject", this.dates.getTitle(getField(3), getField(4)));
                row.put("time_loc", getStartDescription(getField(1), getField(2)));
                row.put("id", "t_" + ids[i]);
                row.put("repeat", getField(15));
                dataList.add(row);
            }
        }
    }

    /**
     * These pass straight to SQLiteDatabase. Call beginTransaction, then setTransactionSuccessful
     * before endTransaction to commit; endTransaction without it rolls the work back.
     */
    public void beginTransaction() {
        this.database.beginTransaction();
    }

    public void createTable() {
        // The column order here fixes the indexes that getField and computeNextRecurrence use; if
        // not exists leaves an existing table untouched.
        String sql = "CREATE TABLE if not exists Main (ROWID INTEGER PRIMARY KEY, ";
        sql = sql + "Start TEXT NOT NULL DEFAULT '', End TEXT NOT NULL DEFAULT '', Subject TEXT, Body TEXT, EventFile TEXT, Attachments TEXT, ReminderDaysBeforeStart INTEGER NOT NULL DEFAULT '-1', Contacts TEXT, Status INTEGER NOT NULL DEFAULT '0', Complete INTEGER NOT NULL DEFAULT '0', Importance INTEGER NOT NULL DEFAULT '1', DateCompleted TEXT NOT NULL DEFAULT '', Style INTEGER, SortValue FLOAT, ";
        sql = sql + "RecurrenceType INTEGER NOT NULL DEFAULT '0', Interval INTEGER, DayOfWeekMask INTEGER, PatternEndDate TEXT NOT NULL DEFAULT '', Regenerate INTEGER NOT NULL DEFAULT '0', ";
        sql = sql + "Type Integer NOT NULL DEFAULT '0', Parent INTEGER NOT NULL DEFAULT '0', Categories TEXT NOT NULL DEFAULT '', DeletedTime TEXT NOT NULL DEFAULT '', MODIFYTIME DATETIME, CREATETIME DATETIME, CREATOR TEXT, MODIFIER TEXT, READACCESS TEXT NOT NULL DEFAULT '', MODIFYACCESS TEXT NOT NULL DEFAULT '', UID TEXT)";

        this.database.execSQL(sql);
    }

    /**
     * Soft delete: the row stays and gets the current time in DeletedTime, which appendActiveTasks
     * filters out. rowIds is bound as a single parameter value.
     */
    public void markDeleted(String rowIds) {
        Date deleted = new Date(System.currentTimeMillis());
        String sql = "Update main set DeletedTime=? where ROWID=?";
        this.database.execSQL(sql, new Object[]{this.dates.formatDate(deleted, "yyyy-MM-dd HH:mm:ss"), rowIds});
    }

    public boolean loadRow(String rowIds) {
        // A cached key selects the row without a query. Otherwise queryRows refreshes the cache
        // with the rows whose ROWID, or UID for a non-numeric single id, is in rowIds.
        if (this.rowCache.containsKey(rowIds)) {
            this.currentRow = this.rowCache.get(rowIds);
            this.currentRowId = rowIds;
            return true;
        }
        // queryRows returns the found ROWIDs joined by commas, which is a cache key only when
        // exactly one row matched; the recursive call then takes the cached branch. With no match
        // or several matches, false is returned and currentRow is left as it was.
        rowIds = queryRows(rowIds, "");
        if (this.rowCache.containsKey(rowIds)) {
            loadRow(rowIds);
            return true;
        }
        return false;
    }

    /**
     * Needs a row loaded by loadRow; NULL columns read as an empty string.
     */
    public String getField(int index) {
        String value = this.currentRow[index];
        if (value == null)
            value = "";
        return value;
    }

    public String getStartDescription(String start, String end) {
        // today is truncated to the start of the day, so differences count whole days.
        Date today = this.dates.truncateToDay(new Date(System.currentTimeMillis()));
        int aDiff;
        Date startDate = this.dates.parseDate(start);
        // A past start with no end gives the started text with its day count. A start today gives
        // starttoday, and a later start gives willstart with the days to go. A past start with an
        // end, or no start at all, falls back to getExpiryDescription.
        if (start.length() > 0) {
            if (today.after(startDate)) {
                if (end.length() == 0) {
                    return context.getResources().getString(R.string.started).replace("|1", this.dates.daysBetween(today, startDate) + "");
                }
            } else {
                aDiff = this.dates.daysBetween(startDate, today);
                if (aDiff == 0)
                    return context.getResources().getString(R.string.starttoday);
                return context.getResources().getString(R.string.willstart).replace("|1", aDiff + "");
            }
        }
        return getExpiryDescription(start, end);
    }

    /**
     * Writes a new UID from dates.newUid to the row with the given ROWID and returns it; both
     * values are bound as parameters.
     */
    public String assignUid(int rowId) {
        String uid = this.dates.newUid();
        this.database.execSQL("update main set UID=? where ROWID=?", new Object[]{uid, rowId});
        return uid;
    }

    public String queryRows(String rowIds, String filter) {
        String result = "";
        // A null filter returns an empty result and leaves rowCache untouched.
        if (filter == null) return "";
        Cursor cursor;
        String sql;
        String[] args = null;
        if (filter.length() > 0) {
            // A non-empty filter is inserted as SQL text, and rowIds is ignored.
            sql = "select * from [main] where " + filter + " order by Start";
        } else {
            // Ids are split on commas and bound one per placeholder. They are matched against
            // ROWID when dates.isNumeric accepts the whole string or the string holds a comma;
            // otherwise they are matched against UID.
            args = rowIds.split(",", -1);
            if ((this.dates.isNumeric(rowIds)) || (rowIds.contains(","))) {
                sql = "select * from [main] where ROWID in (" + placeholders(args.length) + ")";
            } else {
                sql = "select * from [main] where UID in (" + placeholders(args.length) + ")";
            }
        }
        cursor = this.database.rawQuery(sql, args);
        // The cache is cleared before reading, so after this call it holds only these rows, and is
        // empty when none matched.
        this.rowCache.clear();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            this.rowCache.put(cursor.getString(0), readRow(cursor));
            // The returned string lists the ROWIDs in cursor order, joined by commas through
            // appendItem.
            result = this.dates.appendItem(result, cursor.getString(0), ",");
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Builds count question marks joined by commas, so 3 gives ?,?,?. queryRows always passes at
     * least 1.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    public void endTransaction() {
        this.database.endTransaction();
    }

    public String getCurrentRowId() {
        return this.currentRowId;
    }

    public void setTransactionSuccessful() {
        this.database.setTransactionSuccessful();
    }

    public final String getExpiryDescription(String start, String end) {
        int aDiff;
        Date today = this.dates.truncateToDay(new Date(System.currentTimeMillis()));
        String s = "";
        Date startDate = this.dates.parseDate(start);
        Date endDate = this.dates.parseDate(end);
        String tDesc = "";
        // No end date gives an empty string. An end before today gives expired with the days
        // since. Otherwise the count runs to the end when there is no start or the start has
        // passed, and to the start while it still lies ahead. A count of 0 gives expiretoday; any
        // other count gives willexpire.
        if (end.length() > 0) {
            aDiff = 0;
            if (endDate.before(today)) {
                aDiff = this.dates.daysBetween(today, endDate);
                tDesc = context.getResources().getString(R.string.expired).replace("|1", aDiff + "");
            } else {
                if ((start.length() == 0) || (today.after(startDate))) {
                    aDiff = this.dates.daysBetween(endDate, today);
                } else {
                    aDiff = this.dates.daysBetween(startDate, today);
                }
                if (aDiff == 0)
                    return context.getResources().getString(R.string.expiretoday);
                tDesc = context.getResources().getString(R.string.willexpire).replace("|1", aDiff + "");
            }
            s = s + tDesc;
        }
        return s;
    }

    public String describeRecurrence(int recurrenceType, int interval, Date lastDueDate) {
        String rDesc = describeInterval(recurrenceType, interval);

        // A due date is appended only for a repeating type (above 0) with a non-null date,
        // formatted with the full_date_format resource.
        if ((recurrenceType > 0) && (lastDueDate != null)) {
            rDesc = rDesc + ", " + context.getResources().getString(R.string.duedate) + " " + this.dates.formatDate(lastDueDate, context.getString(R.string.full_date_format));
        }

        return rDesc;
    }

    public final String describeInterval(int recurrenceType, int interval) {
        String s = "";
        String rDesc = "";
        // An interval below 1 is shown as 1. Types 1 to 4 name days, weeks, months and years; for
        // example, type 2 with interval 3 puts 3 followed by the weeks text in place of |1 in
        // regendesc. Type 0 gives norepeat, and any other type leaves the unit empty.
        if (interval < 1) interval = 1;
        switch (recurrenceType) {
            case 0:
                rDesc = context.getResources().getString(R.string.norepeat);
                break;
            case 1:
                s = context.getString(R.string.days);
                rDesc = context.getString(R.string.regendesc).replace("|1", interval + " " + s);
                break;
            case 2:
                s = context.getString(R.string.weeks);
                rDesc = context.getString(R.string.regendesc).replace("|1", interval + " " + s);
                break;
            case 3:
                s = context.getString(R.string.monthes);
                rDesc = context.getString(R.string.regendesc).replace("|1", interval + " " + s);
                break;
            case 4:
                s = context.getString(R.string.years);
                rDesc = context.getString(R.string.regendesc).replace("|1", interval + " " + s);
                break;
            default:
                // Unknown type: no unit name
                rDesc = context.getString(R.string.regendesc).replace("|1", interval + " " + s);
        }
        return rDesc;
    }

    public final String[] readRow(Cursor cursor) {
        // NULL columns stay null in the array; getField turns them into empty strings.
        String[] result = new String[cursor.getColumnCount()];
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            if (!cursor.isNull(i))
                result[i] = cursor.getString(i);
        }
        return result;
    }

    public final String buildInsertSql(String[] column, String[] value) {
        String fields = "";
        String values = "";
        // Columns with empty names are left out together with their values, and null values become
        // the literal '' in the caller's array. Values are placed in the SQL as given, so they
        // must already be quoted literals such as '2'.
        for (int i = 0; i <= column.length - 1; i++) {
            if (column[i].length() <= 0) continue;
            fields = this.dates.appendItem(fields, column[i], ",");
            if (value[i] == null)
                value[i] = "''";
            values = this.dates.appendItem(values, value[i], ",");
        }
        return "insert into main (" + fields + ") VALUES (" + values + ")";
    }

    public final String computeNextRecurrence() {
        int interval;
        Date now;
        Date sStart;
        Date tempDueDate;
        int field;
        // Reads the loaded row: DayOfWeekMask, Interval (at least 1) and Start. When Start does
        // not parse, it falls back to CREATETIME truncated to the day.
        int dWeek = this.dates.toInt(getField(17));
        interval = this.dates.toInt(getField(16));
        if (interval <= 0)
            interval = 1;
        sStart = this.dates.parseDate(getField(1));
        if (sStart == null) {
            sStart = this.dates
                    .truncateToDay(this.dates.parseDate(getField(25)));
        }
        Date rDate = null;
        // When Regenerate and the recurrence type are both above 0, the next date counts from now,
        // not from the start. Types 1 to 4 add interval units of the day, week, month or year
        // Calendar field through addToField.
        if (this.dates.toInt(getField(19)) > 0 && this.dates.toInt(getField(15)) > 0) {
            field = this.dates.toInt(getField(15)) - 1;
            switch (field) {
                case 0:
                    field = Calendar.DAY_OF_YEAR;
                    break;
                case 1:
                    field = Calendar.WEEK_OF_YEAR;
                    break;
                case 2:
                    field = Calendar.MONTH;
                    break;
                case 3:
                    field = Calendar.YEAR;
                    break;
                default:
                    field = 0;
            }
            now = new Date(System.currentTimeMillis());
            rDate = this.dates.addToField(field, now, interval);
        } else {
            // Otherwise the next date counts from the start; type 1 adds interval days.
            switch (this.dates.toInt(getField(15)) - 1) {
                case 0:
                    rDate = this.dates.addDays(sStart, interval);
                    break;
                case 1:
                    // Type 2 takes the first weekday bit in DayOfWeekMask after the start's
                    // weekday in the same week; for example, start weekday 3 with bits 1 and 5
                    // gives start + 2 days. With no later bit, it takes the first bit from 0 to
                    // the start's weekday, moves back into the start's week and adds interval
                    // weeks, so bit 1 alone gives start - 2 days + interval weeks. An empty mask
                    // leaves rDate null.
                    int sWeekDay = this.dates.getDayOfWeek(sStart);
                    boolean ok = false;
                    for (int i = sWeekDay + 1; i <= 6; i++) {
                        if (this.dates.isBitSet(dWeek, i)) {
                            tempDueDate = this.dates.addDays(sStart, i - sWeekDay);
                            rDate = tempDueDate;
                            ok = true;
                            break;
                        }
                    }

                    if (!ok) {
                        for (int i = 0; i <= sWeekDay; i++) {
                            if (!this.dates.isBitSet(dWeek, i)) continue;
                            tempDueDate = this.dates.addDays(sStart, i - sWeekDay);
                            rDate = this.dates.addToField(Calendar.WEEK_OF_YEAR, tempDueDate, interval);
                            break;
                        }
                    }

                    break;
                case 2:
                    // Type 3 adds interval months, then DayOfWeekMask picks the day. 1 keeps the
                    // same weekday and week of month, 2 uses CalendarFields month arithmetic, 3
                    // takes the last such weekday of the month, and 4 keeps the same distance from
                    // the month end. Other values keep the plain month step.
                    rDate = this.dates.addToField(Calendar.MONTH, sStart, interval);
                    switch (dWeek) {
                        case 1:
                            int sMonthWeek = this.dates.getWeekOfMonth(sStart);
                            Date monthTemp = this.dates.setDayOfMonth(rDate, 1);
                            // dDiff is the days from the first of the month to the first day with
                            // the start's weekday. A first on weekday 3 with a start on 1 gives 2,
                            // then 7 - 2 = 5; a first on 1 with a start on 3 gives |-2| = 2. Then
                            // (week of month - 1) weeks are added.
                            int dDiff = this.dates.getDayOfWeek(monthTemp) - this.dates
                                    .getDayOfWeek(sStart);
                            if (dDiff > 0)
                                dDiff = 7 - dDiff;
                            else
                                dDiff = Math.abs(dDiff);

                            Date weekTemp = this.dates.addDays(monthTemp, dDiff);

                            rDate = this.dates.addDays(weekTemp, (sMonthWeek - 1) * 7);

                            break;
                        case 2:
                            this.lunar.setDate(sStart);
                            this.lunar.add("m", interval);
                            rDate = this.lunar.getDate();
                            break;
                        case 3:
                            rDate = this.dates.lastWeekdayOfMonth(rDate, this.dates.getDayOfWeek(sStart));
                            break;
                        case 4:
                            // dDay counts the start's place from the month end, with 1 for the
                            // last day. The 30th of a 31-day month gives 2, so a 30-day target
                            // month yields its 29th. A target month with fewer than dDay days
                            // gives the 1st.
                            int dDay = this.dates.getDaysInMonth(sStart) - sStart.getDate() + 1;
                            int dMaxDay = this.dates.getDaysInMonth(rDate);
                            if (dMaxDay < dDay) {
                                rDate = this.dates.setDayOfMonth(rDate, 1);
                            } else
                                rDate = this.dates.setDayOfMonth(rDate, this.dates.getDaysInMonth(rDate) - dDay + 1);
                    }
                    break;
                case 3:
                    // Type 4 adds interval years and then uses DayOfWeekMask like type 3.
                    rDate = this.dates.addToField(Calendar.YEAR, sStart, interval);
                    switch (dWeek) {
                        case 1:
                            int sMonthWeek = this.dates.getWeekOfMonth(sStart);
                            Date monthTemp = this.dates.setDayOfMonth(rDate, 1);
                            int dDiff = this.dates.getDayOfWeek(monthTemp) - this.dates
                                    .getDayOfWeek(sStart);
                            if (dDiff > 0)
                                dDiff = 7 - dDiff;
                            else
                                dDiff = Math.abs(dDiff);

                            Date weekTemp = this.dates.addDays(monthTemp, dDiff);

                            rDate = this.dates.addDays(weekTemp, (sMonthWeek - 1) * 7);

                            break;
                        case 2:
                            this.lunar.setDate(sStart);
                            this.lunar.add("yyyy", interval);
                            rDate = this.lunar.getDate();
                            break;
                        case 3:
                            rDate = this.dates.lastWeekdayOfMonth(rDate, this.dates.getDayOfWeek(sStart));
                            break;
                        case 4:
                            // Keeps the offset from the month end, at least 1: Feb 29 of a leap
                            // year moved to a 28-day February gives 28 - 29 + 29 = 28.
                            rDate = this.dates.setDayOfMonth(rDate, Math.max(1, this.dates.getDaysInMonth(rDate) - this.dates.getDaysInMonth(sStart) + sStart.getDate()));
                    }
            }

        }

        if (rDate == null)
            return "";
        // No next date, or a next date after PatternEndDate, ends the series; both return an empty
        // string.
        Date pattEnd = this.dates.parseDate(getField(18));
        if ((pattEnd != null) && (pattEnd.before(rDate)))
            return "";
        Date rStart = null;
        Date rEnd = null;

        // The new start is set only when the row has a Start, and the due date only when it has
        // none.
        if (getField(1).length() > 0)
            rStart = rDate;
        if (getField(2).length() > 0)
            if (this.dates.toInt(getField(19)) > 0) {
                rEnd = this.dates.addDays(rDate, this.dates.daysBetween(this.dates
                        .parseDate(getField(2)), sStart));
            } else
                rEnd = this.dates.addDays(this.dates.parseDate(getField(2)), this.dates
                        .daysBetween(rDate, sStart));

        Date rDue = null;
        if (rStart == null)
            rDue = rDate;
        if ((rStart == null) && (rEnd == null) && (rDue == null)) {
            return "";
        }
        // Returns start,end,due in yyyy-MM-dd; formatDate receives null for the parts left unset.
        String r = this.dates.formatDate(rStart, "yyyy-MM-dd");
        r = r + "," + this.dates.formatDate(rEnd, "yyyy-MM-dd");
        r = r + "," + this.dates.formatDate(rDue, "yyyy-MM-dd");
        return r;
    }
}
