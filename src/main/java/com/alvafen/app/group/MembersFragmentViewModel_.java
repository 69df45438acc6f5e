/*
 * Subclass of MembersFragmentViewModel that fills the base class's collaborator fields from a
 * Context and moves three of its methods onto AndroidAnnotations' BackgroundExecutor. getInstance_
 * builds an instance and runs init_ at once, and rebind repeats that lookup for a new Context.
 * confirmChanges, updateModel and sendBLEMessage return at once while the base method runs later
 * on a worker thread, and anything it throws goes to the default uncaught-exception handler.
 */
package com.alvafen.app.group;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class MembersFragmentViewModel_
    extends MembersFragmentViewModel
{

    /**
     * Context that init_ uses for every collaborator lookup except the application; rebind
     * replaces it.
     */
    private Context context_;

    private MembersFragmentViewModel_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call returns a new instance; MembersFragment_ casts its viewModel to this type, so the
     * model must come from here.
     */
    public static MembersFragmentViewModel_ getInstance_(Context context) {
        return new MembersFragmentViewModel_(context);
    }

    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(context_);
    }

    /**
     * Called from MembersFragment_.onAttach when a kept fragment joins a new activity, so every
     * collaborator is looked up again for that context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void confirmChanges() {
        // The caller cannot assume the base confirmChanges has finished when this returns.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MembersFragmentViewModel_.super.confirmChanges();
                } catch (Throwable e) {
                    // Errors on the worker thread would otherwise go nowhere, so they are passed
                    // to the same handler an uncaught crash would reach.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void updateModel() {
        // Runs the base updateModel after a 200 ms delay, not right away.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 200L, "") {


            @Override
            public void execute() {
                try {
                    MembersFragmentViewModel_.super.updateModel();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    protected void sendBLEMessage() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    MembersFragmentViewModel_.super.sendBLEMessage();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

}
