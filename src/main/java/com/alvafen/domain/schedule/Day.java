package com.alvafen.domain.schedule;

import com.alvafen.util.DateUtils;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public enum Day {

    /**
     * Declaration order is relied on: ordinal equals Calendar.DAY_OF_WEEK minus one (SUNDAY 0,
     * SATURDAY 6). isAfter, nextDay, previousDay, fromToday and Schedule.hashCode all depend on
     * it, so do not reorder.
     */
    SUNDAY("SUN"),
    MONDAY("MON"),
    TUESDAY("TUE"),
    WEDNESDAY("WED"),
    THURSDAY("THU"),
    FRIDAY("FRI"),
    SATURDAY("SAT");

    private String abbreviation;



    Day(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    /**
     * The order SUNDAY, SATURDAY matters because Schedule.isWeekend compares lists with
     * order-sensitive List.equals.
     */
    public static Collection<Day> weekend() {
        return Arrays.asList(SUNDAY, SATURDAY);
    }

    /**
     * Schedule.isWeekdays compares with List.equals, so a schedule's days must be in this same
     * order to match.
     */
    public static Collection<Day> weekdays() {
        return Arrays.asList(MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY);
    }

    public static Collection<Day> all() {
        return Arrays.asList(values());
    }

    /**
     * Gives a List of days starting from today
     * For example, if today is Thursday this method will return {THU, FRI, SAT, SUN, MON, TUE, WED}.
     *
     * @return the list
     */
    public static List<Day> fromToday() {
        // Uses the device clock directly, not DateUtils.
        Day iday = valueForDate(new Date());

        List<Day> daysUntilToday = Lists.newArrayList();
        List<Day> daysFromToday = Lists.newArrayList();

        for (Day day : all()) {

            // Today goes to index 0, later days follow in order, and earlier days are appended
            // after them.
            if (iday.compareTo(day) == 0) {
                daysFromToday.add(0, day);
            } else if (iday.compareTo(day) > 0) {
                daysUntilToday.add(day);
            } else {
                daysFromToday.add(day);
            }
        }

        daysFromToday.addAll(daysUntilToday);

        return daysFromToday;
    }

    /**
     * Returns the Day for the given date
     *
     * @param date
     * @return
     */
    public static Day valueForDate(Date date) {
        // Converts through DateUtils' calendar, so the result follows that calendar's time zone.
        return valueForDate(DateUtils.get().calendar(date).get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Returns the Day representing yesterday
     *
     * @return
     */
    public static Day valueForYesterday() {
        Calendar calendar = DateUtils.get().calendar();

        // Rolling the day of month back by one also crosses month and year boundaries, so Sunday
        // always yields Saturday.
        calendar.add(Calendar.DAY_OF_MONTH, -1);

        return valueForDate(calendar.get(Calendar.DAY_OF_WEEK));
    }

    /**
     * Maps a Calendar day of week to a Day, defaulting to SUNDAY
     *
     * @param day
     * @return
     */
    public static Day valueForDate(int day) {
        // Any value outside Calendar.SUNDAY..SATURDAY falls through to this SUNDAY default.
        Day date = SUNDAY;

        switch (day) {

            case Calendar.SUNDAY:
                date = SUNDAY;
                break;

            case Calendar.MONDAY:
                date = MONDAY;
                break;

            case Calendar.TUESDAY:
                date = TUESDAY;
                break;

            case Calendar.WEDNESDAY:
                date = WEDNESDAY;
                break;

            case Calendar.THURSDAY:
                date = THURSDAY;
                break;

            case Calendar.FRIDAY:
                date = FRIDAY;
                break;

            case Calendar.SATURDAY:
                date = SATURDAY;
                break;
        }
        return date;
    }



    /**
     * @return the abbreviation
     */
    public String getAbbreviation() {
        return this.abbreviation;
    }

    /**
     * Checks if the given day comes after this day
     *
     * @param day
     * @return
     */
    public boolean isAfter(Day day) {
        // True when the given day falls later in the same Sunday-first week; it never wraps, so
        // SUNDAY is after nothing.
        return this.ordinal() < day.ordinal();
    }

    /**
     * Returns the next day for this one
     * @return
     */
    public Day nextDay() {
        int index = this.ordinal() + 1;
        // Wraps SATURDAY around to SUNDAY.
        if(index >= Day.values().length)
            index = 0;

       return Day.values()[index];
    }

    /**
     * Gets the previous day for this one
     * @return
     */
    public Day previousDay(){
        int index = this.ordinal() - 1;
        // Wraps SUNDAY around to SATURDAY.
        if(index < 0)
            index = SATURDAY.ordinal();

       return Day.values()[index];

    }
}
