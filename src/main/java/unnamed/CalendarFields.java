/*
 * Converts a solar date to a lunar year, month, leap flag and day by counting days from the
 * table's base and subtracting whole lunar years and then months. It then looks up the solar and
 * lunar festivals for that day. setDate must come first, since calculate, add and the text getters
 * all read the stored date and fields. add moves through lunar months or years, turns the result
 * back into a solar date and recomputes everything through calculate. The text methods build the
 * Chinese strings from the computed fields.
 */
package unnamed;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * The Chinese lunar calendar fields of a solar date, computed from the lunar month table of the
 * years 1900 to 2100.
 */
public class CalendarFields {
    /**
     * One entry per lunar year from 1900. Bits 15..4: months 1..12, set when the month has 30 days
     * (29 otherwise); bits 3..0: the leap month (0 for none); bit 16: set when the leap month has
     * 30 days.
     */
    private static final int[] LUNAR_INFO = {
        0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
        0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977,
        0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
        0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
        0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
        0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
        0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
        0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
        0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570,
        0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0,
        0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
        0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930,
        0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530,
        0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
        0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,
        0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0,
        0x0a2e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4,
        0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0,
        0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160,
        0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252,
        0x0d520
    };
    /** 1900-01-31, the first day of lunar year 1900. */
    private static final long BASE_DAY = LocalDate.of(1900, 1, 31).toEpochDay();
    private static final String STEMS = "甲乙丙丁戊己庚辛壬癸";
    private static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";
    private static final String[] MONTH_NAMES = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String DIGITS = "一二三四五六七八九十";
    /** Festivals as MMdd,level,name: level 2 names replace the lunar day text, level 1 ones mark it. */
    private static final String[] SOLAR_FESTIVALS = {"0101,2,元旦", "0214,1,情人节", "0308,1,妇女节", "0501,2,劳动节",
        "0601,1,儿童节", "1001,2,国庆节", "1225,1,圣诞节"};
    private static final String[] LUNAR_FESTIVALS = {"0101,2,春节", "0115,2,元宵节", "0505,2,端午节", "0707,2,七夕",
        "0815,2,中秋节", "0909,2,重阳节", "1208,1,腊八节", "1223,1,小年"};

    /** 2: getLunarDayText gives the month name on the first day of a lunar month. */
    public int displayMode = 0;
    /**
     * The solar date and time. calculate(days) computes fields for a later day without moving this
     * value, so getDate still returns the date that was set.
     */
    private LocalDateTime date;
    /**
     * The lunar year, the month from 1 to 12, whether it is that year's leap month, and the day
     * from 1: calculate always sets all four together.
     */
    private int year;
    private int month;
    private boolean leap;
    private int day;
    private String festival = "";
    private int festivalLevel = 0;

    /** Sets the solar date and computes its lunar fields. */
    public void setDate(Date d) {
        // Both conversions use the system time zone, so a setDate followed by getDate returns the
        // same instant.
        this.date = LocalDateTime.ofInstant(d.toInstant(), ZoneId.systemDefault());
        this.calculate(0);
    }

    public Date getDate() {
        return Date.from(this.date.atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Computes the lunar fields of the day that lies days after the set date. */
    public void calculate(int days) {
        // This is the number of days from the first day of lunar year 1900. It is 0 for that day
        // itself.
        long offset = this.date.toLocalDate().plusDays(days).toEpochDay() - BASE_DAY;
        int y = 1900;
        // Whole lunar years are subtracted first. A year with seven 30-day months and no leap
        // month has 355 days, so an offset of 400 leaves 45 and moves on to the next year.
        while (offset >= yearDays(y)) {
            offset -= yearDays(y);
            y++;
        }
        int m = 1;
        boolean isLeap = false;
        // The month lengths are walked in calendar order, where a leap month comes straight after
        // the regular month with the same number.
        while (offset >= (isLeap ? leapDays(y) : monthDays(y, m))) {
            offset -= isLeap ? leapDays(y) : monthDays(y, m);
            // After the regular month that the table names as the leap month, the next step stays
            // on the same number with isLeap set. Every other step goes to the next number.
            if (!isLeap && m == (LUNAR_INFO[y - 1900] & 0xf)) {
                isLeap = true;
            } else {
                isLeap = false;
                m++;
            }
        }
        this.year = y;
        this.month = m;
        this.leap = isLeap;
        // The remaining offset counts from 0, so an offset of 0 is day 1.
        this.day = (int) offset + 1;
        this.festival = "";
        this.festivalLevel = 0;
        final LocalDate solar = this.date.toLocalDate().plusDays(days);
        // Solar festivals are checked first, so a lunar festival on the same day overwrites the
        // solar one.
        findFestival(SOLAR_FESTIVALS, String.format("%02d%02d", solar.getMonthValue(), solar.getDayOfMonth()));
        // Lunar festivals and the New Year's Eve rule apply only to regular months, never to a
        // leap month.
        if (!isLeap) {
            findFestival(LUNAR_FESTIVALS, String.format("%02d%02d", m, this.day));
            // New Year's Eve is the last day of the twelfth month, which is day 29 or day 30
            // depending on the table. It replaces any other festival.
            if (m == 12 && this.day == monthDays(y, 12)) {
                this.festival = "除夕";
                this.festivalLevel = 2;
            }
        }
    }

    /**
     * Moves the date by n lunar months ("m", leap months count) or n lunar years ("yyyy", to the
     * same month), keeping the lunar day, or the last day of a shorter month.
     */
    public void add(String unit, int n) {
        if (unit.equals("m")) {
            // Months only go forward here, so an n of zero or less leaves the month unchanged.
            for (int i = 0; i < n; i++) {
                if (!this.leap && this.month == (LUNAR_INFO[this.year - 1900] & 0xf)) {
                    this.leap = true;
                } else {
                    this.leap = false;
                    // After month 12 the month wraps to 1 and the year advances. For example, 12 %
                    // 12 + 1 gives 1.
                    this.month = this.month % 12 + 1;
                    this.year += this.month == 1 ? 1 : 0;
                }
            }
        } else if (unit.equals("yyyy")) {
            this.year += n;
            // A leap month is kept only if the new year has its leap month at the same number.
            // Otherwise the date falls in the regular month.
            this.leap = this.leap && this.month == (LUNAR_INFO[this.year - 1900] & 0xf);
        }
        long offset = 0;
        // The solar date is rebuilt by summing the lengths of all lunar years and months before
        // the target, which is the reverse of calculate.
        for (int y = 1900; y < this.year; y++) {
            offset += yearDays(y);
        }
        for (int m = 1; m < this.month; m++) {
            offset += monthDays(this.year, m);
        }
        final int leapMonth = LUNAR_INFO[this.year - 1900] & 0xf;
        // The leap month's days are added when it lies before the target month. When the target is
        // itself the leap month, the regular month with the same number comes first, so that
        // month's length is added instead.
        if (leapMonth > 0 && (leapMonth < this.month || this.leap)) {
            offset += this.leap ? monthDays(this.year, this.month) : leapDays(this.year);
        }
        // The day is clamped to the target month's length. Day 30 moved into a 29-day month
        // becomes day 29, which adds 28 to the offset.
        offset += Math.min(this.day, this.leap ? leapDays(this.year) : monthDays(this.year, this.month)) - 1;
        // The time of day is kept, and calculate then refreshes the lunar fields and the festival.
        this.date = LocalDate.ofEpochDay(BASE_DAY + offset).atTime(this.date.toLocalTime());
        this.calculate(0);
    }

    /** The lunar month and day, e.g. 正月初一 or 闰二月十五. */
    public String getLunarDate() {
        return monthText() + dayText();
    }

    /** The lunar year, month and day, e.g. 甲辰年正月初一. */
    public String getLunarText() {
        // The year name indexes the stems by (year - 4) % 10 and the branches by (year - 4) % 12.
        // Lunar year 1984 gives index 0 in both, which is 甲子.
        return "" + STEMS.charAt((this.year - 4) % 10) + BRANCHES.charAt((this.year - 4) % 12) + "年" + getLunarDate();
    }

    /** The lunar day, e.g. 初二; with displayMode 2 the month name on the first day of a month. */
    public String getLunarDayText() {
        return this.displayMode == 2 && this.day == 1 ? monthText() : dayText();
    }

    /** The festival name of the day, or "". */
    public String getFestival() {
        return this.festival;
    }

    /** 0 for no festival, 1 for a minor one, 2 for a major one. */
    public int getFestivalLevel() {
        return this.festivalLevel;
    }

    private void findFestival(String[] festivals, String key) {
        for (String f : festivals) {
            // The key is the month and day as MMdd. Each match overwrites the earlier one, and a
            // miss changes nothing, which is why calculate clears festival and festivalLevel
            // first.
            if (f.startsWith(key)) {
                final String[] parts = f.split(",");
                this.festivalLevel = Integer.parseInt(parts[1]);
                this.festival = parts[2];
            }
        }
    }

    private String monthText() {
        return (this.leap ? "闰" : "") + MONTH_NAMES[this.month - 1] + "月";
    }

    private String dayText() {
        if (this.day == 10 || this.day == 20 || this.day == 30) {
            // For these three days, 10 gives 初十, 20 gives DIGITS index 1 plus 十 (二十), and 30 gives
            // index 2 plus 十 (三十).
            return (this.day == 10 ? "初" : DIGITS.charAt(this.day / 10 - 1) + "") + "十";
        }
        // For the other days, the tens digit picks the prefix and the units digit picks the
        // numeral. Day 2 gives 初二, day 15 gives 十五, and day 21 gives 廿一.
        return "初十廿".charAt(this.day / 10) + "" + DIGITS.charAt(this.day % 10 - 1);
    }

    private static int monthDays(int y, int m) {
        // Shifting 0x10000 right by m tests bit 15 for month 1 and bit 4 for month 12, which
        // matches the layout of LUNAR_INFO.
        return (LUNAR_INFO[y - 1900] & (0x10000 >> m)) != 0 ? 30 : 29;
    }

    private static int leapDays(int y) {
        if ((LUNAR_INFO[y - 1900] & 0xf) == 0) {
            return 0;
        }
        // Bit 16 is read only when the low four bits name a leap month.
        return (LUNAR_INFO[y - 1900] & 0x10000) != 0 ? 30 : 29;
    }

    private static int yearDays(int y) {
        // The base of 348 is twelve 29-day months. Each of the 12 month bits adds one day, and
        // leapDays adds a leap month's 29 or 30 days, or 0 when there is none.
        int sum = 348;
        for (int bit = 0x8000; bit > 0x8; bit >>= 1) {
            sum += (LUNAR_INFO[y - 1900] & bit) != 0 ? 1 : 0;
        }
        return sum + leapDays(y);
    }
}
