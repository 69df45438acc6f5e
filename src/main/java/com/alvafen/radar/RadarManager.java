/*
 * Stores the pending Events through the Manager base. update replaces whatever is stored by
 * removing it first and then saving the new list. saveEvents ignores null and logs save failures
 * instead of throwing.
 */
package com.alvafen.radar;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.persistence.Manager;

import java.util.List;

import org.androidannotations.annotations.EBean;

@EBean
public class RadarManager extends Manager<Events> {

    private static String TAG = "RadarManager";

    public RadarManager() {
        super(Events.class);
    }

    public void reset() {
        super.remove();
    }

    public void saveEvents(Events events) {
        if (events != null) {
            try {
                save(events);
            } catch (Exception e) {
                AviOnLogger.i(TAG, "Error saving events");
                e.printStackTrace();
            }
        }
    }

    public void update(List<RadarData> eventsList) {
        reset();
        saveEvents(new Events(eventsList));
    }

    /**
     * Never returns null: a null load, an Exception (which is logged) or any other Throwable all
     * yield an empty Events.
     */
    public Events getEvents() {
        try {
            Events result = load();
            if(result == null) {
                result = new Events();
            }
            return result;
        } catch (Exception e) {
            AviOnLogger.i(TAG, "Error getting events");
        } catch (Throwable e) {
            return new Events();
        }
        return new Events();
    }
}
