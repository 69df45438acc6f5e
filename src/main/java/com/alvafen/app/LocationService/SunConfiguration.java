package com.alvafen.app.LocationService;

import com.alvafen.domain.GeoCoordinate;
import com.alvafen.domain.schedule.Time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Sunrise and sunset of one month (1 is January) at a place, worked out for the 15th day of the
 * month. The times are in UTC unless the configuration was made for a time zone with
 * SunConfiguration(SunConfiguration, TimeZone).
 */
public class SunConfiguration {

    /**
     * The day of each month the times are worked out for.
     */
    public static final int DAY_OF_MONTH = 15;

    /**
     * Sun centre 50 arc minutes below the horizon: refraction plus the sun's radius.
     */
    private static final double ZENITH = 90.833;

    private static final String TIME_FORMAT = "HH:mm";

    private final int month;
    private final Time sunrise;
    private final Time sunset;

    public SunConfiguration(int month, Time sunrise, Time sunset) {
        this.month = month;
        this.sunrise = sunrise;
        this.sunset = sunset;
    }

    /**
     * The same month with its UTC times moved into the given time zone (on the 15th of the month
     * of this year, so daylight saving time counts).
     */
    public SunConfiguration(SunConfiguration utcConfiguration, TimeZone timeZone) throws ParseException {
        this(utcConfiguration.month,
                inTimeZone(utcConfiguration.month, utcConfiguration.sunrise, timeZone),
                inTimeZone(utcConfiguration.month, utcConfiguration.sunset, timeZone));
    }

    /**
     * Works out the configuration of a month (1 to 12) of a year at a coordinate.
     */
    public static SunConfiguration calculate(int year, int month, GeoCoordinate coordinate) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.clear();
        calendar.set(year, month - 1, DAY_OF_MONTH);
        int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);

        return new SunConfiguration(month,
                utcTime(dayOfYear, coordinate, true),
                utcTime(dayOfYear, coordinate, false));
    }

    /**
     * The sunrise equation of the Almanac for Computers (1990). Where the sun does not rise or set
     * on that day, the hour angle is held at its limit, so both times meet at solar noon (polar
     * night) or at solar midnight (midnight sun).
     */
    private static Time utcTime(int dayOfYear, GeoCoordinate coordinate, boolean rising) {
        double longitudeHour = coordinate.getLongitude() / 15;
        double approximateTime = dayOfYear + (((rising ? 6 : 18) - longitudeHour) / 24);

        double meanAnomaly = (0.9856 * approximateTime) - 3.289;
        double trueLongitude = normalize(meanAnomaly
                + (1.916 * sin(meanAnomaly))
                + (0.020 * sin(2 * meanAnomaly))
                + 282.634, 360);

        double rightAscension = normalize(Math.toDegrees(Math.atan(0.91764 * tan(trueLongitude))), 360);
        // Same quadrant as the true longitude, then in hours.
        rightAscension += (Math.floor(trueLongitude / 90) * 90) - (Math.floor(rightAscension / 90) * 90);
        rightAscension /= 15;

        double sinDeclination = 0.39782 * sin(trueLongitude);
        double cosDeclination = Math.cos(Math.asin(sinDeclination));

        double cosHourAngle = (cos(ZENITH) - (sinDeclination * sin(coordinate.getLatitude())))
                / (cosDeclination * cos(coordinate.getLatitude()));
        cosHourAngle = Math.max(-1, Math.min(1, cosHourAngle));

        double hourAngle = Math.toDegrees(Math.acos(cosHourAngle));
        if (rising) {
            hourAngle = 360 - hourAngle;
        }
        hourAngle /= 15;

        double localMeanTime = hourAngle + rightAscension - (0.06571 * approximateTime) - 6.622;
        double universalTime = normalize(localMeanTime - longitudeHour, 24);

        int minutes = (int) Math.round(universalTime * 60) % Time.MINUTES_PER_DAY;
        return new Time(minutes / Time.MINUTES_PER_HOUR, minutes % Time.MINUTES_PER_HOUR);
    }

    private static Time inTimeZone(int month, Time utcTime, TimeZone timeZone) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd " + TIME_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Date date = format.parse(String.format(Locale.US, "%04d-%02d-%02d %s",
                year, month, DAY_OF_MONTH, utcTime.toTimeString()));
        return Time.timeFromDate(date, timeZone);
    }

    private static double normalize(double value, double range) {
        double result = value % range;
        return result < 0 ? result + range : result;
    }

    private static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    private static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    private static double tan(double degrees) {
        return Math.tan(Math.toRadians(degrees));
    }

    public int getMonth() {
        return month;
    }

    public Time getSunrise() {
        return sunrise;
    }

    public Time getSunset() {
        return sunset;
    }

    @Override
    public String toString() {
        return month + ": " + sunrise.toTimeString() + "-" + sunset.toTimeString();
    }
}
