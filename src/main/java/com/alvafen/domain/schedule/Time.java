/*
 * Holds a mutable time of day as hour and minute, with parsing, 12- and 24-hour formatting and
 * arithmetic. No constructor or setter checks ranges. move and shift both wrap their results into
 * one day, but move changes this object while shift returns a new one. equals and hashCode both
 * rest on hour and minute.
 */
package com.alvafen.domain.schedule;

import com.alvafen.util.DateUtils;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Time implements Serializable {
    public static int HOURS_PER_DAY = 24;

    public static int MINUTES_PER_HOUR = 60;

    public static Time SUNRISE = new Time(6, 0);

    public static Time SUNSET = new Time(18, 0);

    public static int MINUTES_PER_DAY = HOURS_PER_DAY * MINUTES_PER_HOUR;

    public static Time timeFromDate(Date date) {
        return timeFromDate(date, TimeZone.getDefault());
    }

    /**
     * The zone is set before the fields are read, so hour and minute are those in timeZone.
     */
    public static Time timeFromDate(Date date, TimeZone timeZone) {
        Calendar calendar = DateUtils.get().calendar(date);
        calendar.setTimeZone(timeZone);
        return new Time(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    public Time(int hour, int minute) {
        this.hour = hour;
        this.minute = minute;
    }

    public Time(Time time) {
        // Only this constructor wraps the hour, so 25 becomes 1.
        this.hour = time.hour % HOURS_PER_DAY;
        this.minute = time.minute;
    }

    public Time(Time time, int hour) {
        this.hour = time.hour + hour;
        this.minute = time.minute;
    }

    public void change(Time time){
        this.hour = time.hour;
        this.minute = time.minute;
    }

    /**
     * Move time by hour and minutes
     *
     * @param hour   hours
     * @param minute minutes
     */
    public Time move(int hour, int minute) {
        // Carries at most one hour from the minute sum. Example 00:10 move(0, -20): the sum -10
        // takes away an hour, -1 wraps to 23, and the minute becomes 60 - 10 = 50, giving 23:50.
        this.hour += hour;
        if(this.minute + minute >= 60)
            this.hour += 1;
        else if(this.minute + minute < 0)
            this.hour -= 1;
        this.hour = this.hour %  HOURS_PER_DAY;
        // Java's % keeps the dividend's sign, so -1 % 24 stays -1.
        if(this.hour < 0)
            this.hour = 24 + this.hour;
        if(this.minute + minute >= 0)
            this.minute = Math.abs((this.minute + minute) % 60);
        else
            this.minute = 60 + (this.minute+minute);
        return this;
    }

    public String toTimeString() {
        return String.format("%02d", hour) + ":" + String.format("%02d", minute);
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public Time shift(int minuteΟffset) {
        int minute = this.minute + minuteΟffset;
        // Adding MINUTES_PER_DAY before the second % lifts negatives: 00:10 shift(-20) gives -10,
        // then 1430, so 23:50.
        int total = ((hour * 60 + minute) % MINUTES_PER_DAY + MINUTES_PER_DAY) % MINUTES_PER_DAY;
        return new Time(total / 60, total % 60);
    }

    /**
     * Null, empty or colon-less input gives null. Parts after the second are ignored, and
     * non-numeric parts throw NumberFormatException.
     */
    public static Time fromString(String timeString) {
        if (timeString == null || timeString.equals("")) {
            return null;
        }
        String[] stringParts = timeString.split(":");
        if (stringParts.length >= 2) {
            return new Time(Integer.parseInt(stringParts[0]), Integer.parseInt(stringParts[1]));
        }
        return null;
    }

    @Override
    public boolean equals(Object that) {
        if(that instanceof Time){
            Time time2 = (Time) that;
            return time2.hour == this.hour && time2.minute == this.minute;
        }
        return super.equals(that);
    }

    @Override
    public int hashCode() {
        // Matches equals, because equal fields give equal totals.
        return totalMinutes();
    }

    @Override
    public String toString() {
        String pmText = hour > 11 ? " PM":" AM";
        String minuteText = minute > 0 ? String.format(Locale.getDefault(),":%02d", minute): "";
        String hourText = ""+getAmPmHour();
        return hourText+minuteText+pmText;
    }


    public String toLongString() {
        String pmText = hour > 11 ? "PM":"AM";
        return String.format("%02d:%02d %s",getAmPmHour(), minute,pmText);
    }

    public boolean isDayTime() {
        return hour < 6 || hour > 17;
    }

    public int getAmPmHour() {
        return ((hour == 12 || hour == 0) ? 12 : (hour % 12));
    }

    public int totalMinutes() {
        return hour * MINUTES_PER_HOUR + minute;
    }

    /**
     * Check if this {@link #totalMinutes()} is greater than the passed <code>time</code> {@link #totalMinutes()}
     *
     * @param time The time object to compare.
     * @return If this time is greater than the passed time.
     */
    public boolean isGreaterThan(Time time){
        return totalMinutes() > time.totalMinutes();
    }

    public float convertToAngle() {
        // 00:00 maps to 180 degrees and 12:00 to 360, with no reduction modulo 360.
        return ((this.getHour() + (float) this.getMinute() / MINUTES_PER_HOUR) * 360) / HOURS_PER_DAY + 180;
    }

    public float convertToProgress(Time time) {
        // Fraction of a day going forward from this to time. When time is at or before this, the
        // span crosses midnight: 22:00 to 02:00 gives 4/24, and equal times give 1.0. Otherwise
        // 08:00 to 14:30 gives 6.5/24.
        if (time.getHour() <= this.getHour() && (time.getHour() != this.getHour() || time.getMinute() <= this.getMinute()))
            return ((HOURS_PER_DAY - this.getHour() + time.getHour()) + (float) (time.getMinute() - this.getMinute()) / MINUTES_PER_HOUR) / HOURS_PER_DAY;
        else
            return (time.getHour() - this.getHour() + (float) (time.getMinute() - this.getMinute()) / MINUTES_PER_HOUR) / HOURS_PER_DAY;
    }

    public boolean isAfterThat(Time time){
        return totalMinutes() > time.totalMinutes();
    }


    @Expose
    private int hour;
    @Expose
    private int minute;
}
