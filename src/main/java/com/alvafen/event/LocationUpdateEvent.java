/*
 * Event carrying one GeoCoordinate, set at construction and only read afterwards.
 */
package com.alvafen.event;

import com.alvafen.domain.GeoCoordinate;

public class LocationUpdateEvent implements Event {
    private GeoCoordinate coordinate;

    public GeoCoordinate getCoordinate(){
        return this.coordinate;
    }

    public LocationUpdateEvent(GeoCoordinate coordinate){
        this.coordinate = coordinate;
    }
}
