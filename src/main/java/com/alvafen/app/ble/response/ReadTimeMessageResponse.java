/*
 * Holds the clock time and time zone fields a device reports, and can turn that time into a Date
 * on today's local date.
 */
package com.alvafen.app.ble.response;

import java.util.Calendar;
import java.util.Date;

public class ReadTimeMessageResponse extends MessageResponse {

    private int hour;
    private int minutes;
    private int seconds;
    /**
     * timeZone and timeZoneSign are only exposed by their getters; getTimeFromDevice does not
     * apply them.
     */
    private int timeZone;
    private int timeZoneSign;

    public ReadTimeMessageResponse(int hour, int minutes, int seconds, int timeZone, int timeZoneSign) {
        this.hour = hour;
        this.minutes = minutes;
        this.seconds = seconds;
        this.timeZone = timeZone;
        this.timeZoneSign = timeZoneSign;
    }

    public int getHour() {
        return hour;
    }

    public int getMinutes() {
        return minutes;
    }

    public int getSeconds() {
        return seconds;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public int getTimeZoneSign() {
        return timeZoneSign;
    }

    public Date getTimeFromDevice() {
        // Milliseconds keep their current value and the zone is the phone's default. For example,
        // a device time of 14:05:30 gives today at 14:05:30, plus the current milliseconds, in
        // local time.
        Calendar calendar = Calendar.getInstance();
        // Only the time is set, so the date is today's, as the device keeps its date apart.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        return calendar.getTime();
    }
}
