/*
 * Callbacks the schedule view model fires when saving starts, saving ends and repair ends.
 */
package com.alvafen.app.device.list;

import com.alvafen.app.common.viewmodel.ViewModelContext;

public interface ScheduleListViewModelContext extends ViewModelContext{

	void onSchedulesUpdate();

	void onSchedulesUpdateCompleted();

	void onSchedulesRepairCompleted();

}
