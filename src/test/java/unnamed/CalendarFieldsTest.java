/*
 * Plain JUnit tests of CalendarFields: set a Gregorian date, read its lunar text, and add months
 * or years on the lunar calendar, checking the Gregorian date that results.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

public class CalendarFieldsTest {

    private static Date day(int y, int m, int d) {
        // The month is given 1-based, and GregorianCalendar counts months from 0, hence m - 1.
        return new GregorianCalendar(y, m - 1, d).getTime();
    }

    @Test
    public void lunarDateOfAKnownDay() {
        CalendarFields f = new CalendarFields();
        f.setDate(day(2024, 2, 10));
        assertEquals("甲辰年正月初一", f.getLunarText());
    }

    @Test
    public void addMonthCountsLeapMonth() {
        CalendarFields f = new CalendarFields();
        f.setDate(day(2023, 2, 20));
        // Adding one month here lands in a leap month, which counts as a month of its own, so the
        // Gregorian result is about a month on.
        f.add("m", 1);
        assertEquals(day(2023, 3, 22), f.getDate());
        assertEquals("闰二月初一", f.getLunarDate());
    }

    @Test
    public void addYearKeepsLastDayOfShorterMonth() {
        CalendarFields f = new CalendarFields();
        f.setDate(day(2024, 2, 9));
        f.add("yyyy", 1);
        assertEquals(day(2025, 1, 28), f.getDate());
    }
}
