/*
 * Date and time helpers built on java.util Calendar and Date and the ThreeTen backport. A lazily
 * created shared instance gives the current time, calendars, elapsed-time checks, pattern
 * formatting and conversions between UTC and the default zone. Several methods set UTC field
 * values into a Calendar that stays in the default zone, so the Date they return carries UTC
 * wall-clock fields rather than the input instant. Date and time values read from device responses
 * are merged into one Date here.
 */
package com.alvafen.util;

import com.alvafen.app.ble.response.ReadDateMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.threeten.bp.DateTimeUtils;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.LocalDateTime;
import org.threeten.bp.LocalTime;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.ZonedDateTime;

public class DateUtils {

    public final static String RADAR_DATE_FORMAT = "yyyy-MM-dd HH:mm:ssZ";

    public final static String AVI_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * Created on the first get(); the static dateUTC() also reaches the instance methods through
     * it.
     */
    private static DateUtils INSTANCE;

    public static DateUtils get() {
        if (INSTANCE == null) {
            INSTANCE = new DateUtils();
        }
        return INSTANCE;
    }

    public Date now() {
        return new Date();
    }

    public Calendar calendar() {
        return (Calendar) Calendar.getInstance().clone();
    }

    public Calendar calendar(Date date) {
        Calendar calendar = calendar();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * The zone is set to UTC, but the time comes from dateUTC(), which is already shifted by the
     * device offset.
     */
    public static Calendar calendarUTC() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(dateUTC());
        return calendar;
    }

    /**
     * Example on a UTC+2 device: an input of 14:00 local gives fields 12:00 in the local zone, a
     * Date two hours earlier; milliseconds keep the current value because set() leaves them.
     */
    public Calendar calendarUTC(Date date) {
        Calendar calendar = calendar();
        ZonedDateTime zt = convertToUTC(date);
        // Calendar months run from 0 while getMonth().getValue() runs from 1, hence the minus one.
        calendar.set(zt.getYear(),zt.getMonth().getValue()-1,zt.getDayOfMonth(),zt.getHour(),zt.getMinute(),zt.getSecond());
        return calendar;
    }

    /**
     * Applies the same field shift as calendarUTC(Date) to the current moment.
     */
    public static Date dateUTC() {
        Calendar calendar = Calendar.getInstance();
        ZonedDateTime zt = DateUtils.get().convertToUTC(DateUtils.get().now());
        calendar.set(zt.getYear(),zt.getMonth().getValue() - 1,zt.getDayOfMonth(),zt.getHour(),zt.getMinute(),zt.getSecond());
        return calendar.getTime();
    }

    public Date getUTCFromDate(Date date) {
        return calendarUTC(date).getTime();
    }

    public Calendar calendarNow() {
        Calendar calendar = calendar();
        calendar.setTime(now());
        return calendar;
    }

    public String getCurrentTimeInMillis() {
        Calendar now = calendar();
        now.setTime(now());
        return String.valueOf(now.getTimeInMillis());
    }

    public int getDiffDaysInTimeFromToday( Date olderDate) {
        // Integer division truncates to whole days, then 1 is added: 36 hours ago gives 2, earlier
        // today gives 1.
        return (int) ((now().getTime() - olderDate.getTime()) / (1000 * 60 * 60 * 24) + 1);
    }

    /**
     * The weekday is read in the default time zone.
     */
    public boolean isFromMondayToThursday( ) {
        Calendar calendar = calendar();
        calendar.setTime(now());
        return (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
                || (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
                || (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
                || (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY);
    }

    /**
     * True only when startDate plus the minutes is strictly before now; a negative count moves the
     * threshold earlier.
     */
    public Boolean isTimeElapsedMinutes(Date startDate, int minutesToAdd) {
        Calendar startTimeCalendar = calendar(startDate);
        startTimeCalendar.add(Calendar.MINUTE, minutesToAdd);
        return startTimeCalendar.getTime().before(new Date());
    }

    public Boolean isTimeElapsedSeconds(Date startDate, int secondsToAdd) {
        Calendar startTimeCalendar = calendar(startDate);
        startTimeCalendar.add(Calendar.SECOND, secondsToAdd);
        return startTimeCalendar.getTime().before(new Date());
    }

    /**
     * Accepts a formatted string like "yyyy/MM/dd" and returns a formatted date.
     */
    public String formatDate(Date date, String pattern) {
        // Locale.US keeps month and day names in English whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
        return sdf.format(date);
    }

    public String currentDateFormatted(String pattern) {
        return formatDate(new Date(), pattern);
    }

    public Date getUnifiedDateFromMessageResponses(ReadDateMessageResponse dateResponse, ReadTimeMessageResponse timeResponse) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.set reads the month as zero-based, 0 being January, and the fields in the
        // default zone; milliseconds stay from the current time.
        calendar.set(dateResponse.getYear(), dateResponse.getMonth(), dateResponse.getDay(), timeResponse.getHour(), timeResponse.getMinutes(), timeResponse.getSeconds());
        return calendar.getTime();
    }

    public ZonedDateTime convertToUTC(Date olderDate) {
        // Same instant, expressed with UTC fields.
        return ZonedDateTime.of(LocalDateTime.ofInstant(Instant.ofEpochMilli(olderDate.getTime()), ZoneOffset.UTC), ZoneOffset.UTC);
    }

    /**
     * Today's date in the default zone is joined to the UTC time and moved to the local offset:
     * 23:30 UTC on a UTC+2 device gives 01:30.
     */
    public LocalTime convertFromUTCToLocalTime(int hour, int minutes, int seconds) {
        ZoneId offset = ZoneOffset.systemDefault();
        LocalTime utcTime = LocalTime.of(hour, minutes, seconds);
        LocalDateTime utcDate = LocalDateTime.of(LocalDate.now(offset), utcTime);
        OffsetDateTime corrected = OffsetDateTime.ofInstant(utcDate.toInstant(ZoneOffset.UTC), offset);
        return corrected.toLocalTime();
    }

    public LocalDate convertFromUTCToLocalDate(int year, int month, int day) {
        ZoneId offset = ZoneOffset.systemDefault();
        LocalDate utcDate = LocalDate.of(year, month, day);
        // The current local time of day fills the time part, so the result can move a day: at
        // UTC+3 and 22:00 local, 22:00 UTC becomes 01:00 the next day.
        LocalDateTime utcDateTime = LocalDateTime.of(utcDate, LocalTime.now(offset));
        OffsetDateTime corrected = OffsetDateTime.ofInstant(utcDateTime.toInstant(ZoneOffset.UTC), offset);
        return corrected.toLocalDate();
    }

    /**
     * Only the time fields are kept; they are joined to today's UTC date and returned as that UTC
     * instant.
     */
    public Date convertFromUTCToLocalTime(LocalDateTime utcDateTime) {
        ZoneId offset = ZoneOffset.systemDefault();
        LocalTime utcTime = LocalTime.of(utcDateTime.getHour(), utcDateTime.getMinute(), utcDateTime.getSecond());
        LocalDateTime corrected = LocalDateTime.of(LocalDate.now(ZoneId.of("UTC")), utcTime);
        Date date = DateTimeUtils.toDate(corrected.toInstant(ZoneOffset.UTC));
        return date;
    }

    /**
     * Keeps the date fields and joins them to the current UTC time of day, returned as that UTC
     * instant.
     */
    public Date convertFromUTCToLocalDate(LocalDateTime utcDateTime) {
        ZoneId offset = ZoneOffset.systemDefault();
        LocalDate utcDate = LocalDate.of(utcDateTime.getYear(), utcDateTime.getMonthValue(), utcDateTime.getDayOfMonth());
        LocalDateTime corrected = LocalDateTime.of(utcDate, LocalTime.now(ZoneId.of("UTC")));
        Date date = DateTimeUtils.toDate(corrected.toInstant(ZoneOffset.UTC));
        return date;
    }

    public int getHourOffsetInUTC() {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        // Whole hours of the current offset, negated: UTC+5:30 gives -5, UTC-3 gives 3.
        int hourOffset = (int) (-TimeUnit.SECONDS.toHours(now.getOffset().getTotalSeconds()));
        return hourOffset;
    }

    public int getMinuteOffsetInUTC() {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
        // The minutes left after whole hours, negated: UTC+5:30 leaves 1800 seconds and gives -30;
        // UTC-3:30 leaves -1800 and gives 30.
        int minuteOffset = (int) (-TimeUnit.SECONDS.toMinutes(now.getOffset().getTotalSeconds() % 3600));
        return minuteOffset ;
    }

    /**
     * Besides SECONDS_PER_HOUR these are minute counts: 1440 is one day, 360 a quarter of it,
     * 14400 ten days.
     */
    public final static int ONE_MINUTE = 1;
    public final static int FIVE_MINUTES = 5;
    public final static int SECONDS_PER_HOUR = 60*60;
    public final static int QUARTER_DAY = 360;
    public final static int DAY = 1440;
    public final static int TEN_DAYS = 14400;

}
