/*
 * Carries the title string of a newly created preset, fixed at construction.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public class OnNewPresetCreatedEvent implements Event {

    private String title;

    public OnNewPresetCreatedEvent(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

}
