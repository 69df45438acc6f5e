/*
 * Subclass that wires the view model's dependencies from an Android Context and runs its
 * @Background methods on the AndroidAnnotations BackgroundExecutor. Each getInstance_ call builds
 * a new instance, and rebind swaps the context and injects every dependency again.
 */
package com.alvafen.app.device.list;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class ScheduleListFragmentViewModel_
        extends ScheduleListFragmentViewModel
{

    private Context context_;

    private ScheduleListFragmentViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static ScheduleListFragmentViewModel_ getInstance_(Context context) {
        return new ScheduleListFragmentViewModel_(context);
    }

    /**
     * The base class reads session and scheduleAndScenesHelper from these fields, so this must run
     * before any of its methods.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    protected void updateSchedule(final Schedule schedule, final boolean isChecked) {
        // Queues the base method with zero delay; a throwable from it goes to the default uncaught
        // exception handler instead of vanishing on the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ScheduleListFragmentViewModel_.super.updateSchedule(schedule, isChecked);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void scheduleRepair() {
        // Same pattern as updateSchedule; the view is notified from the repair reply callback.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ScheduleListFragmentViewModel_.super.scheduleRepair();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
