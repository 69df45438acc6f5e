/*
 * Callbacks through which a view model reports each check-up step's outcome and step three's
 * schedule-processing progress.
 */
package com.alvafen.app.device.schedule;

import com.alvafen.app.common.viewmodel.ViewModelContext;

public interface ScheduleCheckUpContext
        extends ViewModelContext {

    void onStep1Finish(boolean success);

    void onStep2Finish(boolean success);

    void onStep3Finish(boolean success);

    void onStep3ProcessingSchedule(int successes, int failures, boolean showProgress);
}
