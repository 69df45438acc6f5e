/*
 * Plain JUnit checks, with no Android runner, of the Time and Day value rules that schedules rest
 * on: spans as fractions of a day, dial angles, reading and formatting times, and day order around
 * the week.
 */
package com.alvafen.domain.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The time and day rules that schedules rest on: dial angles, spans across midnight, week order. */
public class ScheduleRulesTest {

    @Test
    public void aSpanIsAFractionOfTheDayAndWrapsPastMidnight() {
        // 6:00 to 18:00 is 12 of 24 hours, so the span is 0.5.
        assertEquals(0.5f, new Time(6, 0).convertToProgress(new Time(18, 0)), 1e-6);
        // 22:00 to 02:00 runs over midnight: four hours.
        assertEquals(4f / 24, new Time(22, 0).convertToProgress(new Time(2, 0)), 1e-6);
        // Equal times are a whole day.
        assertEquals(1f, new Time(7, 30).convertToProgress(new Time(7, 30)), 1e-6);
    }

    @Test
    public void dialAnglesPutMidnightAtTheBottomAndNoonAtTheTop() {
        // The expected angles grow by 15 degrees an hour from 180 at midnight: 6:00 gives 180 + 90
        // = 270, and 12:00 gives 360.
        assertEquals(180f, new Time(0, 0).convertToAngle(), 1e-6);
        assertEquals(270f, new Time(6, 0).convertToAngle(), 1e-6);
        assertEquals(360f, new Time(12, 0).convertToAngle(), 1e-6);
        // 12:30 gives 180 + 12.5 * 15 = 367.5; the angle is expected to go past 360 rather than
        // wrap to 7.5.
        assertEquals(367.5f, new Time(12, 30).convertToAngle(), 1e-6);
    }

    @Test
    public void timesReadFromTextAndCompareByMinutes() {
        Time time = Time.fromString("07:05");
        assertEquals(7 * 60 + 5, time.totalMinutes());
        assertEquals("07:05", time.toTimeString());
        // toString uses a 12-hour clock, and per the next line it leaves out the minutes when they
        // are zero.
        assertEquals("7:05 AM", time.toString());
        assertEquals("12 PM", new Time(12, 0).toString());
        assertTrue(new Time(23, 0).isGreaterThan(new Time(7, 0)));
        // An empty string is expected to give null rather than throw.
        assertEquals(null, Time.fromString(""));
    }

    @Test
    public void daysFollowTheWeekAndWrapAtItsEnds() {
        assertEquals(Day.SUNDAY, Day.SATURDAY.nextDay());
        assertEquals(Day.SATURDAY, Day.SUNDAY.previousDay());
        assertTrue(Day.MONDAY.isAfter(Day.FRIDAY));
        assertFalse(Day.SATURDAY.isAfter(Day.SUNDAY));
        assertEquals(Day.SUNDAY, Day.valueForDate(0));

        // fromToday is expected to list all seven days starting at today, each entry the nextDay
        // of the one before.
        List<Day> week = Day.fromToday();
        assertEquals(7, week.size());
        assertEquals(Day.valueForDate(new java.util.Date()), week.get(0));
        for (int i = 1; i < week.size(); i++) {
            assertEquals(week.get(i - 1).nextDay(), week.get(i));
        }
        // The weekend is expected in the order Sunday, then Saturday.
        assertEquals(Arrays.asList(Day.SUNDAY, Day.SATURDAY), Day.weekend());
    }
}
