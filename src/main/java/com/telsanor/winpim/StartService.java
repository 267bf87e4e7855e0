/*
 * Makes a reminder pass each time the service starts. It reads the time of the previous pass and
 * scans the calendar, task and contact stores. For each row, dueOccurrence picks the latest
 * occurrence whose reminder fell between that time and now, and one notification is posted per
 * hit. dueOccurrence also lowers the shared nextRun field to the earliest reminder still ahead.
 * After all three scans, now is stored as the new LastRemind and an exact wake-up alarm is set for
 * nextRun. now, lastRun, nextRun and tasks must be set before dueOccurrence runs.
 */
package com.telsanor.winpim;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;

import java.util.Date;

import unnamed.AppUtils;
import unnamed.CalendarStore;
import unnamed.SqliteContactStore;
import unnamed.TaskDatabase;

/**
 * The reminder service. Each start notifies every event, task and birthday reminder that came due
 * since the last start (settings/LastRemind), then sets an alarm that starts it again at the next
 * reminder time.
 */
public class StartService extends Service {
    public static final String CHANNEL = "reminder";
    public AppUtils dates = new AppUtils();
    public NotificationManager manager;
    public TaskDatabase tasks;
    public long lastRun;
    public long now;
    public long nextRun;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        now = System.currentTimeMillis();
        // With no stored time, lastRun equals now, so nothing already past is reported on the
        // first pass. Only reminders after this moment can fire.
        lastRun = settings.getLong("LastRemind", now);
        // Long.MAX_VALUE means no upcoming reminder, and the alarm is set only if some scan lowers
        // it.
        nextRun = Long.MAX_VALUE;
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.reminder), NotificationManager.IMPORTANCE_DEFAULT));
        // Built before any dueOccurrence call, because dueOccurrence steps every repeat rule
        // through this object's currentRow and computeNextRecurrence.
        tasks = new TaskDatabase(this);
        tasks.createTable();

        // Events: ReminderTimeBeforeStart minutes before each occurrence.
        Cursor cursor = new CalendarStore(this).database.rawQuery("select ROWID,Start,ifnull(Subject,''),ifnull(Body,''),ifnull(Location,''),ReminderTimeBeforeStart,RecurrenceType,Interval,DayOfWeekMask,PatternEndDate,ExceptList from main where DeletedTime='' and ReminderTimeBeforeStart>=0", null);
        while (cursor.moveToNext()) {
            Date due = dueOccurrence(dates.parseDate(cursor.getString(1)), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getString(9), cursor.getString(10), cursor.getInt(5));
            if (due != null)
                post("a", cursor.getInt(0), dates.getTitle(cursor.getString(2), cursor.getString(3)), (dates.formatDate(due, "yyyy-MM-dd HH:mm") + " " + cursor.getString(4)).trim());
        }
        cursor.close();

        // Tasks not done: ReminderDaysBeforeStart days before Start. A repeating task's next
        // occurrence is a row of its own once this one is done.
        cursor = tasks.database.rawQuery("select ROWID,Start,End,ifnull(Subject,''),ifnull(Body,''),ReminderDaysBeforeStart from main where DeletedTime='' and Status<>2 and Start<>'' and ReminderDaysBeforeStart>=0", null);
        while (cursor.moveToNext())
            if (dueOccurrence(dates.parseDate(cursor.getString(1)), 0, 0, 0, "", "", cursor.getInt(5) * 1440) != null)
                post("t", cursor.getInt(0), dates.getTitle(cursor.getString(3), cursor.getString(4)), tasks.getStartDescription(cursor.getString(1), cursor.getString(2)));
        cursor.close();

        // Birthdays on the day, every year; with LunarBirthday on the same lunar month and day.
        cursor = new SqliteContactStore(this).db.rawQuery("select ROWID,ifnull(FullName,''),Birthday,LunarBirthday from main where DeletedTime='' and ifnull(Birthday,'')<>'' and cast(RemindBirthday as integer)>0", null);
        while (cursor.moveToNext()) {
            Date due = dueOccurrence(dates.parseDate(cursor.getString(2)), 4, 1, (cursor.getInt(3) > 0) ? 2 : 0, "", "", 0);
            if (due != null)
                post("c", cursor.getInt(0), cursor.getString(1), getString(R.string.birthday) + " " + dates.formatDate(due, "yyyy-MM-dd"));
        }
        cursor.close();

        // Stored before the alarm is set, so the next pass only reports reminders that come after
        // this one.
        settings.edit().putLong("LastRemind", now).commit();
        if (nextRun < Long.MAX_VALUE) {
            AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
            // The same request code with FLAG_UPDATE_CURRENT gives the same PendingIntent, so each
            // pass replaces the earlier alarm rather than adding another.
            PendingIntent start = PendingIntent.getService(this, 0, new Intent(this, StartService.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextRun, start);
            else
                alarm.setExact(AlarmManager.RTC_WAKEUP, nextRun, start);
        }
        stopSelf(startId);
        // The service is not restarted if the system kills it, so the alarm is what brings it
        // back.
        return START_NOT_STICKY;
    }

    /**
     * The last occurrence, from first on, whose reminder (minutes before it) came due since the
     * last run, or null. The repeat rule (type, interval, mask, end date) is stepped by
     * TaskDatabase.computeNextRecurrence; dates in except are skipped. The first reminder still to
     * come goes into nextRun.
     */
    public Date dueOccurrence(Date first, int type, int interval, int mask, String end, String except, int minutes) {
        // The rule is handed over through tasks.currentRow, and computeNextRecurrence is then
        // called with no arguments. Slots 15, 17 and 18 hold the fixed rule values; slots 1 and 16
        // are refilled on every step.
        String[] row = new String[27];
        row[15] = "" + type;
        row[17] = "" + mask;
        row[18] = end;
        tasks.currentRow = row;
        Date due = null;
        Date occurrence = first;
        for (int k = 1; occurrence != null; k++) {
            // The reminder moment, for example an occurrence at 10:00 with minutes 15 gives 09:45.
            long at = occurrence.getTime() - minutes * 60000L;
            // Both sides are wrapped in commas so that a date matches only a whole entry of the
            // yyyy-MM-dd list.
            boolean excepted = ("," + except + ",").contains(dates.formatDate(occurrence, ",yyyy-MM-dd,"));
            // The first non-excepted reminder still ahead ends the walk and becomes a candidate
            // for nextRun, the minimum over all rows.
            if (!excepted && (at > now)) {
                nextRun = Math.min(nextRun, at);
                break;
            }
            // Every reminder after lastRun and up to now overwrites due. Three missed daily
            // occurrences therefore give one notification, for the latest.
            if (!excepted && (at > lastRun))
                due = occurrence;
            // Weeks step on from the last occurrence; the other rules count k intervals from the
            // first, so that the 31st of a month stays the 31st where the month has one.
            row[1] = dates.formatDate((type == 2) ? occurrence : first, "yyyy-MM-dd");
            // With an interval of 0, Math.max makes it 1, so steps k = 1, 2, 3 ask for 1, 2 and 3
            // intervals after first.
            row[16] = "" + ((type == 2) ? interval : Math.max(interval, 1) * k);
            // Only the first comma field of the result is read. An empty or unparsable result
            // gives null, which ends the loop.
            Date day = dates.parseDate(tasks.computeNextRecurrence().split(",")[0]);
            // The next occurrence always keeps first's hour and minute, whatever time the stepped
            // day carries.
            occurrence = (day == null) ? null : new Date(day.getYear(), day.getMonth(), day.getDate(), first.getHours(), first.getMinutes());
        }
        return due;
    }

    /**
     * Tag and id together form the notification's key. The same row id in different stores ("a",
     * "t", "c") does not clash, and a repeat for the same row replaces its earlier notification. A
     * tap opens MainActivity and dismisses the notification.
     */
    public void post(String tag, int id, String title, String text) {
        Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        builder.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(title).setContentText(text).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent().setClassName(this, "com.telsanor.winpim.MainActivity"), PendingIntent.FLAG_IMMUTABLE));
        manager.notify(tag, id, builder.build());
    }
}
