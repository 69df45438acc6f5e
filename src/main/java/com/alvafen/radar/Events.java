/*
 * Wraps the list of RadarData that RadarManager persists; only the @Expose events field is written
 * by RadarSerializer.
 */
package com.alvafen.radar;

import com.google.common.collect.Lists;
import com.google.gson.annotations.Expose;

import java.util.List;

public class Events {
    public Events() {
        this(Lists.<RadarData>newArrayList());
    }

    /**
     * The list is kept by reference, not copied. Passing null leaves events null, and isEmpty
     * would then throw.
     */
    public Events(List<RadarData> eventsList) {
        this.events = eventsList;
    }

    @Expose
    protected List<RadarData> events = Lists.newArrayList();

    public List<RadarData> getEventsList() {
        return events;
    }

    public void setEventsList(List<RadarData> events) {
        this.events = events;
    }

    public boolean isEmpty() {
        return events.isEmpty();
    }
}
