package com.alvafen.app.LocationService;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.GeoCoordinate;
import com.alvafen.event.EventManager;
import com.alvafen.event.LocationUpdateEvent;
import com.alvafen.event.Subscriber;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Fetches where the phone is (it is at the site when it reaches the site's bridge) and keeps the
 * current location's sunrise/sunset table, one SunConfiguration a month, worked out from the
 * coordinate.
 */
@EBean(scope = EBean.Scope.Singleton)
public class LocationService implements Subscriber {

    private static final String TAG = LocationService.class.getSimpleName();

    private static final int MONTHS = 12;

    @RootContext
    protected Context context;

    @Bean
    protected AviOnSession session;

    private EventManager eventManager = new EventManager();

    private boolean started = false;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            AviOnLogger.i(TAG, "Location fetched: " + location.getLatitude() + ", " + location.getLongitude());
            started = false;
            calculateSunriseSunset(GeoCoordinate.create(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * A coordinate changed by a sync gets its table too.
     */
    @AfterInject
    protected void afterInject() {
        eventManager.register(this);
    }

    /**
     * Asks once for the phone's location, from the network or else the GPS provider. Needs the
     * location permission; without it, or with a request already pending, nothing happens.
     */
    public synchronized void start() {
        if (started) {
            return;
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            AviOnLogger.i(TAG, "No location permission");
            return;
        }

        LocationManager locationManager = getLocationManager();
        if (locationManager == null) {
            return;
        }
        String provider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER
                : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : null;
        if (provider == null) {
            AviOnLogger.i(TAG, "No location provider enabled");
            return;
        }

        try {
            AviOnLogger.i(TAG, "Fetching location from " + provider);
            locationManager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
            started = true;
        } catch (SecurityException e) {
            AviOnLogger.e(TAG, e.toString());
        }
    }

    /**
     * Drops a pending location request.
     */
    public synchronized void stop() {
        LocationManager locationManager = getLocationManager();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        started = false;
    }

    /**
     * Works out this year's table for the coordinate and hands it with the coordinate to the
     * session, which keeps both on the current location.
     */
    public void calculateSunriseSunset(GeoCoordinate coordinate) {
        if (coordinate == null) {
            return;
        }
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // Index 0 is January, as Location.getSunConfigurationForToday reads it.
        List<SunConfiguration> sunriseSunset = new ArrayList<>(MONTHS);
        for (int month = 1; month <= MONTHS; month++) {
            sunriseSunset.add(SunConfiguration.calculate(year, month, coordinate));
        }
        session.updateCoordinate(coordinate.getLatitude(), coordinate.getLongitude(), sunriseSunset);
    }

    public void onEvent(LocationUpdateEvent event) {
        calculateSunriseSunset(event.getCoordinate());
    }

    private LocationManager getLocationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
