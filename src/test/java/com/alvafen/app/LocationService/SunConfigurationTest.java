/*
 * Checks SunConfiguration's sunrise and sunset for a month and coordinate against known times,
 * both in UTC and after conversion to a time zone, allowing a few minutes of error.
 */
package com.alvafen.app.LocationService;

import static org.junit.Assert.assertEquals;

import com.alvafen.domain.GeoCoordinate;
import com.alvafen.domain.schedule.Time;

import java.util.TimeZone;

import org.junit.Test;

public class SunConfigurationTest {

    /**
     * Largest gap, in minutes, that assertNear accepts.
     */
    private static final int TOLERANCE_MINUTES = 3;

    @Test
    public void londonInJuneRisesBeforeFourAndSetsAfterEightUtc() throws Exception {
        // 15 June 2020 at London: sunrise 03:43 and sunset 20:20 UTC (04:43 and 21:20 summer time).
        SunConfiguration june = SunConfiguration.calculate(2020, 6, GeoCoordinate.create(51.5074, -0.1278));

        assertEquals(6, june.getMonth());
        assertNear(new Time(3, 43), june.getSunrise());
        assertNear(new Time(20, 20), june.getSunset());

        // The constructor that takes a zone turns the UTC times into London summer time, an hour
        // later.
        SunConfiguration local = new SunConfiguration(june, TimeZone.getTimeZone("Europe/London"));
        assertNear(new Time(4, 43), local.getSunrise());
        assertNear(new Time(21, 20), local.getSunset());
    }

    @Test
    public void sydneyInDecemberRisesOnThePreviousUtcDay() {
        // 15 December 2020 at Sydney: sunrise 05:39 and sunset 20:00 local (UTC+11), so 18:39 and
        // 09:00 UTC.
        SunConfiguration december = SunConfiguration.calculate(2020, 12, GeoCoordinate.create(-33.8688, 151.2093));

        // This sunrise falls on the previous UTC day, which assertNear ignores because it compares
        // only the time of day.
        assertNear(new Time(18, 39), december.getSunrise());
        assertNear(new Time(9, 0), december.getSunset());
    }

    private static void assertNear(Time expected, Time actual) {
        int expectedMinutes = expected.getHour() * 60 + expected.getMinute();
        int actualMinutes = actual.getHour() * 60 + actual.getMinute();
        // Takes the gap both ways around midnight, so times just either side of midnight count as
        // close.
        int difference = Math.abs(expectedMinutes - actualMinutes) % Time.MINUTES_PER_DAY;
        difference = Math.min(difference, Time.MINUTES_PER_DAY - difference);
        // Integer division gives 0 only for gaps of 0 to 3 minutes: 3 / 4 is 0 and passes, 4 / 4
        // is 1 and fails.
        assertEquals(expected.toTimeString() + " vs " + actual.toTimeString(), 0, difference / (TOLERANCE_MINUTES + 1));
    }
}
