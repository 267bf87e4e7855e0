package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceCalendarProvider;

@RunWith(RobolectricTestRunner.class)
public class CalendarStoreTest {
    static final String[] COLUMNS = "Start,End,Location,ReminderTimeBeforeStart,Style,RecurrenceType,Interval,DayOfWeekMask,PatternEndDate,Subject,Body,CREATETIME,MODIFYTIME,UID,Contacts".split(",", -1);

    final Context context = RuntimeEnvironment.getApplication();
    final CalendarStore store = new CalendarStore(context);

    static String[] values(String start, String end, int type, String subject) {
        return new String[]{"'" + start + "'", "'" + end + "'", "''", "-1", "0", "'" + type + "'", "'1'", "'0'", "''", "'" + subject + "'", "''",
                "'2024-01-01 08:00:00'", "'2024-01-01 08:00:00'", "'" + Long.toHexString(System.nanoTime()) + "'", "''"};
    }

    @Test
    public void editingOneOccurrenceExceptsItFromTheSeries() {
        String series = store.saveRow(COLUMNS, values("2024-03-04 09:00", "2024-03-04 10:00", 1, "Standup"), null);
        store.exceptDate = new AppUtils().parseDate("2024-03-07");
        String single = store.saveRow(COLUMNS, values("2024-03-04 09:30", "2024-03-04 10:30", 1, "Moved standup"), series);

        store.selectRow(series);
        assertEquals("2024-03-07", store.getColumn(17));
        assertEquals("Standup", store.getColumn(3));
        store.selectRow(single);
        assertEquals("2024-03-07 09:30", store.getColumn(1));
        assertEquals("2024-03-07 10:30", store.getColumn(2));
        assertEquals("0", store.getColumn(13));
    }

    @Test
    public void icsImportFillsTheRowAndIsStoredOnSave() throws Exception {
        File ics = new File(context.getCacheDir(), "trip.ics");
        FileWriter writer = new FileWriter(ics);
        writer.write("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nDTSTART:20240506T090000\r\nDTEND:20240506T103000\r\n"
                + "SUMMARY:Team\\, weekly\r\nLOCATION:Room 4\r\nDESCRIPTION:Agenda\\nfirst\r\n second part\r\n"
                + "RRULE:FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;UNTIL=20240630T000000Z\r\nEXDATE:20240520T090000\r\n"
                + "BEGIN:VALARM\r\nTRIGGER:-PT15M\r\nACTION:DISPLAY\r\nEND:VALARM\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
        writer.close();

        assertTrue(store.importIcs("file://" + ics.getPath()));
        assertEquals("2024-05-06 09:00", store.getColumn(1));
        assertEquals("2024-05-06 10:30", store.getColumn(2));
        assertEquals("Team, weekly", store.getColumn(3));
        assertEquals("Room 4", store.getColumn(4));
        assertEquals("Agenda\nfirstsecond part", store.getColumn(5));
        assertEquals("15", store.getColumn(8));
        assertEquals("2", store.getColumn(13));
        assertEquals("2", store.getColumn(14));
        AppUtils utils = new AppUtils();
        int mask = utils.setBit(utils.setBit(0, utils.getDayOfWeek(utils.parseDate("2024-05-06"))), utils.getDayOfWeek(utils.parseDate("2024-05-08")));
        assertEquals("" + mask, store.getColumn(15));
        assertEquals("2024-06-30", store.getColumn(16));
        assertEquals("0", store.queryToText("select count(*) from main"));

        String id = store.saveRow(COLUMNS, values(store.getColumn(1), store.getColumn(2), 2, store.getColumn(3)), null);
        assertEquals("Team, weekly" + AppUtils.getSeparator(1) + "2024-05-20", store.queryToText("select Subject,ExceptList from main where ROWID=" + id));
    }

    @Test
    public void phoneImportCopiesTheDeviceEvents() {
        Robolectric.setupContentProvider(DeviceCalendarProvider.class, CalendarContract.AUTHORITY);
        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.DTSTART, new AppUtils().parseDate("2024-02-10 14:00").getTime());
        event.put(CalendarContract.Events.DURATION, "PT45M");
        event.put(CalendarContract.Events.TITLE, "Dentist");
        event.put(CalendarContract.Events.RRULE, "FREQ=MONTHLY;BYDAY=-1SA");
        context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
        ContentValues holiday = new ContentValues();
        holiday.put(CalendarContract.Events.DTSTART, 1718236800000L); // 2024-06-13 00:00 UTC
        holiday.put(CalendarContract.Events.DTEND, 1718323200000L);
        holiday.put(CalendarContract.Events.ALL_DAY, 1);
        holiday.put(CalendarContract.Events.TITLE, "Holiday");
        context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, holiday);
        ContentValues deleted = new ContentValues(holiday);
        deleted.put(CalendarContract.Events.DELETED, 1);
        context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, deleted);

        assertEquals(2, store.importFromPhone(context));
        String sep = AppUtils.getSeparator(1);
        assertEquals("Dentist" + sep + "2024-02-10 14:00" + sep + "2024-02-10 14:45" + sep + "3" + sep + "3" + AppUtils.getSeparator(0)
                + "Holiday" + sep + "2024-06-13 00:00" + sep + "2024-06-13 00:00" + sep + "0" + sep + "0",
                store.queryToText("select Subject,Start,End,RecurrenceType,DayOfWeekMask from main order by ROWID"));
    }
}
