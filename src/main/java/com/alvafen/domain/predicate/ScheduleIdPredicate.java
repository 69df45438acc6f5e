/*
 * Guava predicate matching a Schedule whose getAviId equals the stored id; the stored id must be
 * non-null, since apply calls equals on it.
 */
package com.alvafen.domain.predicate;

import com.alvafen.domain.schedule.Schedule;
import com.google.common.base.Predicate;

public class ScheduleIdPredicate implements Predicate<Schedule> {

    private Integer scheduleId;

    
    public ScheduleIdPredicate(Integer scheduleId) {
        this.scheduleId = scheduleId;
    }

    @Override
    public boolean apply(Schedule input) {
        return scheduleId.equals(input.getAviId());
    }

}
