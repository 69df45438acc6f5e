/*
 * Contract for units that expose schedules and their next scheduled action.
 */
package com.alvafen.domain.schedule;

public interface Scheduleable{

    Schedule getEffectiveSchedule(Boolean override);

    boolean hasActiveSchedule();

    boolean hasSchedule();

    ScheduledAction nextScheduledAction();
}
