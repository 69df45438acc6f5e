/*
 * Holds a latitude and longitude in degrees and measures the distance to another pair in meters on
 * a sphere of radius R. Each Accuracy constant is a different formula over the coordinates
 * converted to radians. distanceFrom uses LOW unless told otherwise and logs every result.
 * Instances come only from the create factories, one taking raw degrees and one reading an Android
 * Location.
 */
package com.alvafen.domain;

import android.location.Location;

import com.alvafen.app.logger.AviOnLogger;
import com.google.gson.annotations.Expose;

/**
 *
 * Just a geographical coordinates pair
 *
 * Contains some methods to calculate a distance between this and a second point
 *
 */
public class GeoCoordinate {

    private static String TAG = "GeoCoordinate";

    // earth radius in meters
    private static long R = 6371000;

    @Expose
    private double latitude;

    @Expose
    private double longitude;

    private GeoCoordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public static GeoCoordinate create(double latitude, double longitude) {
        return new GeoCoordinate(latitude, longitude);
    }

    public static GeoCoordinate create(Location location) {
        return new GeoCoordinate(location.getLatitude(), location.getLongitude());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitudeInRadians() {
        // Degrees times π/180; for example 180 becomes π.
        return latitude * (Math.PI / 180);
    }

    public double getLongitudeInRadians() {
        return longitude * (Math.PI / 180);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GeoCoordinate coordinate = (GeoCoordinate) o;

        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, matching
        // hashCode's use of doubleToLongBits.
        if (Double.compare(coordinate.latitude, latitude) != 0) return false;
        if (Double.compare(coordinate.longitude, longitude) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        long temp;
        temp = Double.doubleToLongBits(latitude);
        int result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    enum Accuracy {
        /**
         * Flat-plane approximation: the longitude gap is scaled by the cosine of the mean
         * latitude, then Pythagoras gives the angle. Example: two points one degree of latitude
         * apart on one meridian give ld = 0.017453 and ly = 0, so about 111,195 m.
         */
        LOW {
            @Override
            public double distance(GeoCoordinate from, GeoCoordinate to) {
                double pf1 = from.getLatitudeInRadians();
                double pf2 = to.getLatitudeInRadians();

                double ld = (to.getLatitudeInRadians() - from.getLatitudeInRadians());
                double ly = (to.getLongitudeInRadians() - from.getLongitudeInRadians()) * Math.cos((pf1 + pf2)/2);

                return (Math.sqrt((ld*ld) + (ly*ly)) * R);
            }
        },
        /**
         * Spherical law of cosines: s is the cosine of the central angle between the two points,
         * and acos turns it back into radians.
         */
        MEDIUM {
            @Override
            public double distance(GeoCoordinate from, GeoCoordinate to) {
                double pf1 = from.getLatitudeInRadians();
                double pf2 = to.getLatitudeInRadians();

                double l = to.getLongitudeInRadians() - from.getLongitudeInRadians();

                double s = Math.sin(pf1)*Math.sin(pf2) +
                        Math.cos(pf1)*Math.cos(pf2)*Math.cos(l);

                return Math.acos(s) * R;
            }
        },
        /**
         * Haversine formula: a is the squared half-chord and c the central angle in radians; the
         * one-degree example again gives about 111,195 m.
         */
        HIGH {
            @Override
            public double distance(GeoCoordinate from, GeoCoordinate to) {
                double pf1 = from.getLatitudeInRadians();
                double pf2 = to.getLatitudeInRadians();

                double l = to.getLongitudeInRadians() - from.getLongitudeInRadians();

                double a = Math.pow(Math.sin((pf2 - pf1)/2), 2) +
                        Math.cos(pf1)*Math.cos(pf2)*Math.pow(Math.sin(l/2), 2);

                double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));

                return c * R;
            }
        };

        public abstract double distance(GeoCoordinate from, GeoCoordinate to);
    }

    public double distanceFrom(GeoCoordinate coordinate, Accuracy accuracy) {
        // Every call writes an info log line with both points and the result.
        double distance = accuracy.distance(this, coordinate);

        AviOnLogger.i(TAG, "Distance from " + this + " to " + coordinate + ": " + distance);

        return distance;
    }

    public double distanceFrom(GeoCoordinate coordinate) {
        // This and the Location overload both use LOW.
        return distanceFrom(coordinate, Accuracy.LOW);
    }

    public double distanceFrom(Location location) {
        return distanceFrom(GeoCoordinate.create(location));
    }

    @Override
    public String toString() {
        return "{" + latitude +
                ", " + longitude + '}';
    }
}
