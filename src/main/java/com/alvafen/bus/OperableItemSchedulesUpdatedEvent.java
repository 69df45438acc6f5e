/*
 * Carries a schedule and whether it is selected. Both come from the constructor and are only read
 * afterwards, so receivers learn which schedule changed and its selection state.
 */
package com.alvafen.bus;

import com.alvafen.domain.schedule.Schedule;
import com.alvafen.event.Event;

public final class OperableItemSchedulesUpdatedEvent implements Event {

    private Schedule schedule;
    private boolean selected;

    public OperableItemSchedulesUpdatedEvent(Schedule schedule, boolean selected) {
        this.schedule = schedule;
        this.selected = selected;
    }

    public Schedule getSchedule() {
        return schedule;
    }

    public boolean isSelected() {
        return selected;
    }
}
