/*
 * Base for radar events: subclasses fill a label-to-value map in their constructors through
 * addValue and supply their name through getEventName. A repeated label overwrites the earlier
 * value, and getValues returns the live map.
 */
package com.alvafen.radar;

import com.google.common.collect.Maps;

import java.util.Map;

public abstract class RadarEvent {
    private Map<String, Object> values;

    public RadarEvent() {
        this.values = Maps.newHashMap();
    }

    protected void addValue(String label, Object value) {
        values.put(label, value);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "RadarEvent{values=" + values + '}';
    }

    public abstract String getEventName();
}
