/*
 * Robolectric tests of CalendarStore's iCalendar import and of UriList's round trip. importIcs
 * fills the store's current row, which is read back by column index. saveRow then writes the
 * values it is given, together with data the import kept that those values lack, such as the
 * exception dates.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalendarStoreTest {
    /**
     * These names pair with the array from values() position by position.
     */
    static final String[] COLUMNS = "Start,End,Location,ReminderTimeBeforeStart,Style,RecurrenceType,Interval,DayOfWeekMask,PatternEndDate,Subject,Body,CREATETIME,MODIFYTIME,UID,Contacts".split(",", -1);

    final Context context = RuntimeEnvironment.getApplication();
    final CalendarStore store = new CalendarStore(context);

    static String[] values(String start, String end, int type, String subject) {
        // The UID is taken from nanoTime, so each saved row gets a new one.
        return new String[]{"'" + start + "'", "'" + end + "'", "''", "-1", "0", "'" + type + "'", "'1'", "'0'", "''", "'" + subject + "'", "''",
                "'2024-01-01 08:00:00'", "'2024-01-01 08:00:00'", "'" + Long.toHexString(System.nanoTime()) + "'", "''"};
    }

    @Test
    public void icsImportFillsTheRowAndIsStoredOnSave() throws Exception {
        File ics = new File(context.getCacheDir(), "trip.ics");
        FileWriter writer = new FileWriter(ics);
        // Lines end in CRLF. The DESCRIPTION continues on a line that starts with a space, and
        // unfolding joins it with no space. The escaped comma and \n become a comma and a newline.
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
        // Columns 13 and 14 both read "2", from the weekly frequency and INTERVAL=2.
        assertEquals("2", store.getColumn(13));
        assertEquals("2", store.getColumn(14));
        AppUtils utils = new AppUtils();
        // BYDAY=MO,WE becomes a mask with one bit for each weekday. It is built here from the days
        // of the week of the two dates.
        int mask = utils.setBit(utils.setBit(0, utils.getDayOfWeek(utils.parseDate("2024-05-06"))), utils.getDayOfWeek(utils.parseDate("2024-05-08")));
        assertEquals("" + mask, store.getColumn(15));
        // The UNTIL value is kept as a date only.
        assertEquals("2024-06-30", store.getColumn(16));

        // The EXDATE is saved as ExceptList, although COLUMNS has no such column.
        String id = store.saveRow(COLUMNS, values(store.getColumn(1), store.getColumn(2), 2, store.getColumn(3)), null);
        assertEquals("Team, weekly" + AppUtils.getSeparator(1) + "2024-05-20", store.queryToText("select Subject,ExceptList from main where ROWID=" + id));
    }

    @Test
    public void uriListWritesTheUrisItRead() throws Exception {
        String text = "\"http://example.com/a b\",\"mailto:ann@example.com\"";
        // Quoted, comma-separated URIs, one of them containing a space, come back unchanged from
        // toString.
        assertEquals(text, new UriList(text).toString());
    }
}
