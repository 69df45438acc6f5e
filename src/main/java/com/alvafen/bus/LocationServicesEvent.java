/*
 * Reports whether location services are enabled, as a flag fixed at construction.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public final class LocationServicesEvent implements Event {

    private boolean enabled = false;

    public LocationServicesEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
