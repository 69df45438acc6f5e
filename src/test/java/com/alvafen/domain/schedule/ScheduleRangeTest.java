/*
 * Checks, under Robolectric with the JVM default time zone forced to UTC, when a Schedule tied to
 * a Location runs: start and end taken from sunrise and sunset, whether it is active now on its
 * days, how many minutes remain until it next starts, and whether two schedules' range events
 * match. Every test builds its schedules through the schedule helper, which gives each one id 1
 * and the same Location and switches it on, so tests differ only in times, days and sun settings.
 * Times are built relative to the real clock, which is why some expected values allow one minute
 * of slack.
 */
package com.alvafen.domain.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.domain.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** When a schedule runs: its sun times, its window over midnight, its days. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScheduleRangeTest {

    private TimeZone defaultZone;
    private Location location;

    @Before
    public void setUp() {
        // The default zone is JVM-wide, so it is saved here and restored in tearDown; without
        // that, UTC would leak into every later test in the same JVM.
        defaultZone = TimeZone.getDefault();
        // UTC makes Time.timeFromDate and Day.valueForDate read the same wall clock on any machine
        // the tests run on.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // One Location is shared by all schedules in a test; the sun test swaps its sunrise and
        // sunset table after the schedule is built and expects the schedule to follow.
        location = new Location(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    private Schedule schedule(Time start, Time end, List<Day> days) {
        Schedule schedule = new Schedule(1, start, end, location);
        schedule.setDays(days);
        // Switched on here because isActive is expected to be false once off() is called, so a
        // schedule left off would never count as active.
        schedule.on();
        return schedule;
    }

    @Test
    public void sunTimesComeFromTheLocationsMonthOrFallBackToSixAndEighteen() {
        Schedule schedule = schedule(new Time(8, 0), new Time(9, 0), new ArrayList<>(Day.all()));
        // Sunrise as END and sunset as START make the window run from evening into the next
        // morning, which is why the schedule is later expected to be moonlight and two-day.
        schedule.setSunrise(SunsetSunriseType.END);
        schedule.setSunset(SunsetSunriseType.START);
        // With an empty month table the effective times are expected to be the Time.SUNSET and
        // Time.SUNRISE constants, not the 8:00 and 9:00 clock times.
        location.setSunriseSunset(new ArrayList<SunConfiguration>());
        assertEquals(Time.SUNSET, schedule.getEffectiveStartTime());
        assertEquals(Time.SUNRISE, schedule.getEffectiveEndTime());

        List<SunConfiguration> months = new ArrayList<>();
        // The same times are set for all twelve months, so the expected 19:40 and 7:12 hold
        // whatever month the test runs in.
        for (int month = 1; month <= 12; month++) {
            months.add(new SunConfiguration(month, new Time(7, 12), new Time(19, 40)));
        }
        location.setSunriseSunset(months);
        assertEquals(new Time(19, 40), schedule.getEffectiveStartTime());
        assertEquals(new Time(7, 12), schedule.getEffectiveEndTime());
        assertTrue(schedule.isMoonLight());
        assertTrue(schedule.isTwoDaysSchedule());
    }

    @Test
    public void aScheduleIsActiveInsideItsWindowOnItsDaysOnlyWhileOn() {
        Time now = Time.timeFromDate(new Date());
        Time start = new Time(now).move(-1, 0);
        Time end = new Time(now).move(1, 0);
        Day today = Day.valueForDate(new Date());

        Schedule everyDay = schedule(start, end, new ArrayList<>(Day.all()));
        assertTrue(everyDay.isActive());
        everyDay.off();
        assertFalse(everyDay.isActive());

        // Two days after today, so the window around now falls on a day the schedule does not run.
        Schedule otherDay = schedule(start, end, Arrays.asList(today.nextDay().nextDay()));
        assertFalse(otherDay.isActive());

        Schedule later = schedule(new Time(now).move(2, 0), new Time(now).move(3, 0), new ArrayList<>(Day.all()));
        assertFalse(later.isActive());
        int minutes = later.minutesToExecute(false);
        // Starting two hours from now gives 120 minutes; 119 is also accepted as slack for the
        // clock moving on between reading now and the call.
        assertTrue("minutes " + minutes, minutes == 120 || minutes == 119);

        // It starts at now but only runs tomorrow, so the next start is a whole day away: 24 * 60
        // = 1440 minutes, or 1439 with the same one-minute slack.
        Schedule tomorrow = schedule(now, new Time(now).move(1, 0), Arrays.asList(today.nextDay()));
        int minutesToTomorrow = tomorrow.minutesToExecute(false);
        assertTrue("minutes " + minutesToTomorrow, minutesToTomorrow == 24 * 60 || minutesToTomorrow == 24 * 60 - 1);
    }

    @Test
    public void rangeEventsOfSunSchedulesMatchWhateverTheirClockTimes() {
        List<Day> days = new ArrayList<>(Day.weekdays());
        Schedule a = schedule(new Time(8, 0), new Time(9, 0), days);
        Schedule b = schedule(new Time(10, 0), new Time(11, 0), days);
        a.setSunrise(SunsetSunriseType.NONE);
        a.setSunset(SunsetSunriseType.NONE);
        b.setSunrise(SunsetSunriseType.NONE);
        b.setSunset(SunsetSunriseType.NONE);
        // With no sun types, the 8:00 and 10:00 clock times make the first events differ.
        assertNotEquals(ScheduleRangeEvent.createEvents(a).get(0), ScheduleRangeEvent.createEvents(b).get(0));

        a.setSunrise(SunsetSunriseType.START);
        b.setSunrise(SunsetSunriseType.START);
        // Once both start at sunrise, their first events compare equal even though their clock
        // start times still differ.
        assertEquals(ScheduleRangeEvent.createEvents(a).get(0), ScheduleRangeEvent.createEvents(b).get(0));
    }
}
