/*
 * A recurring calendar event, a task and a contact birthday are each seeded so that a reminder is
 * due today. StartService is then run twice. The first run must post three notifications and
 * schedule an alarm for the event's next reminder, and the second run must post none. LastRemind
 * is set one hour before the start of today, so the first run counts as the first of the day.
 */
package com.telsanor.winpim;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import unnamed.AppUtils;
import unnamed.CalendarStore;
import unnamed.SqliteContactStore;
import unnamed.TaskDatabase;

@RunWith(RobolectricTestRunner.class)
public class StartServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppUtils dates = new AppUtils();

    @Test
    public void notifiesDueRemindersOnceAndSchedulesTheNext() {
        Date now = new Date();
        Date today = dates.truncateToDay(now);
        context.getSharedPreferences("settings", 0).edit().putLong("LastRemind", today.getTime() - 3600000).commit();
        // A daily event begun 10 days ago, 10 minutes from now, reminding 30 minutes before.
        String start = dates.formatDate(dates.addDays(dates.addMinutes(now, 10), -10), "yyyy-MM-dd HH:mm");
        // Start and End are the same moment. Thirty minutes before a start ten minutes away is
        // already past, so today's occurrence is due.
        new CalendarStore(context).saveRecord("Start,End,Subject,ReminderTimeBeforeStart,RecurrenceType,Interval".split(","),
                new String[]{"'" + start + "'", "'" + start + "'", "'Standup'", "30", "1", "1"}, null);
        TaskDatabase tasks = new TaskDatabase(context);
        tasks.createTable();
        // The task starts tomorrow and has a one-day reminder, so its reminder falls today.
        tasks.saveRecord("Start,Subject,ReminderDaysBeforeStart".split(","),
                new String[]{"'" + dates.formatDate(dates.addDays(today, 1), "yyyy-MM-dd") + "'", "'Report'", "1"}, null);
        // The contact, with RemindBirthday 1, supplies the third notification.
        new SqliteContactStore(context).saveRecord("FullName,Birthday,RemindBirthday".split(","),
                new String[]{"'Ann Lee'", "'" + dates.formatDate(dates.addToField(1, today, -28), "yyyy-MM-dd") + "'", "1"}, null);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Flags 0 and start id 1.
        Robolectric.buildService(StartService.class).create().startCommand(0, 1);
        assertEquals(3, shadowOf(manager).size());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Today's occurrence has been notified, so the alarm goes to the next one. The series
        // began 10 days back and the next start is one day ahead, so the trigger is the first
        // start plus 11 days, minus the 30-minute lead.
        assertEquals(dates.addMinutes(dates.addDays(dates.parseDate(start), 11), -30).getTime(), alarms.peekNextScheduledAlarm().triggerAtTime);
        // The alarm's PendingIntent starts this same service again.
        assertEquals(StartService.class.getName(), shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // The notifications are cleared and the service runs again. A count of zero shows that
        // reminders already given today are not repeated.
        manager.cancelAll();
        Robolectric.buildService(StartService.class).create().startCommand(0, 2);
        assertEquals(0, shadowOf(manager).size());
    }
}
