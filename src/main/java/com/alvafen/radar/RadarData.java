package com.alvafen.radar;

import com.google.gson.annotations.Expose;

import java.util.Map;

/**
 * One tracked event as sent to the radar server: the event's name and its values.
 */
public class RadarData {

    @Expose
    private String event;

    @Expose
    private Map<String, Object> data;

    public RadarData(RadarEvent radarEvent) {
        this.event = radarEvent.getEventName();
        this.data = radarEvent.getValues();
    }

    public String getEvent() {
        return event;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
