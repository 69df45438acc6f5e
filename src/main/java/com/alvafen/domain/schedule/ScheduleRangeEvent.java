/*
 * Models one boundary of a schedule, start or end, so schedules can be compared by their
 * boundaries. createEvents builds two events from a Schedule, start first, both sharing its days
 * and sun types. Equality and hashing use the days as a set, both sun types and, only when both
 * types are NONE, the time.
 */
package com.alvafen.domain.schedule;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Represents an event in schedule, i.e. start or end event
 *
 */
public class ScheduleRangeEvent {

    private Set<Day> days;
    private SunsetSunriseType sunset;
    private SunsetSunriseType sunrise;
    private Time time;
    private Boolean startEvent;

    public ScheduleRangeEvent(List<Day> days, SunsetSunriseType sunset, SunsetSunriseType sunrise, Time time, Boolean startEvent) {
        // Copying into a set makes day order and repeated days irrelevant to equality and hashing.
        this.days = Sets.newHashSet(days);
        this.sunset = sunset;
        this.sunrise = sunrise;
        this.time = time;
        this.startEvent = startEvent;
    }

    /**
     * Creates the start and end events of the given schedule
     *
     * @param schedule
     * @return
     */
    public static List<ScheduleRangeEvent> createEvents(Schedule schedule) {
        List<ScheduleRangeEvent> list = Lists.newArrayList();

        list.add(new ScheduleRangeEvent(schedule.getDays(), schedule.getSunset(), schedule.getSunrise(), schedule.getEffectiveStartTime(), true));
        list.add(new ScheduleRangeEvent(schedule.getDays(), schedule.getSunset(), schedule.getSunrise(), schedule.getEffectiveEndTime(), false));

        return list;
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ScheduleRangeEvent that = (ScheduleRangeEvent) o;

        // Empty only when both sets hold the same days: {MON, TUE} against {TUE, MON} gives {}.
        Set<Day> diff1 = Sets.symmetricDifference(this.days, that.days);

        if (!diff1.isEmpty()) {
            return false;
        }

        if (this.sunset != that.sunset) {
            return false;
        }

        if (this.sunrise != that.sunrise) {
            return false;
        }

        //If one of the schedules is sunrise or sunset we don't analyze timing
        if (SunsetSunriseType.NONE.equals(this.sunrise) && SunsetSunriseType.NONE.equals(this.sunset) && !this.time.equals(that.time)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = days != null ? days.hashCode() : 0;
        result = 31 * result + (sunset != null ? sunset.hashCode() : 0);
        result = 31 * result + (sunrise != null ? sunrise.hashCode() : 0);
        // Time enters the hash only under the condition that makes equals compare it, so equal
        // events hash alike; a null sun type counts as not NONE here and in equals, so time is
        // skipped then too.
        result = 31 * result + (SunsetSunriseType.NONE.equals(sunrise) && SunsetSunriseType.NONE.equals(sunset) && time != null ? time.hashCode() : 0);
        return result;
    }
}
