/*
 * Subclass of ScheduleCheckUpViewModel that is created through getInstance_, fills the injected
 * fields from the given context, and runs step1, step2 and step3 on BackgroundExecutor. Any
 * throwable from a step goes to the default uncaught-exception handler.
 */
package com.alvafen.app.device.schedule;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;
import com.alvafen.radar.TrackEventExecutor_;

import org.androidannotations.api.BackgroundExecutor;

public final class ScheduleCheckUpViewModel_
        extends ScheduleCheckUpViewModel
{

    /**
     * The context that init_ uses to look up every dependency. rebind replaces it.
     */
    private Context context_;

    private ScheduleCheckUpViewModel_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Each call returns a new instance with its dependencies already filled in.
     */
    public static ScheduleCheckUpViewModel_ getInstance_(Context context) {
        return new ScheduleCheckUpViewModel_(context);
    }

    /**
     * Fills every injected field, including the trackEventExecutor and context that the base class
     * uses when reporting results.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
        trackEventExecutor = TrackEventExecutor_.getInstance_(context_);
        context = context_;
    }

    /**
     * Replaces the context and re-runs init_, so every dependency is looked up again from the new
     * context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void step1() {
        // step1 now returns at once. Its result arrives through the view callback on the
        // executor's thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ScheduleCheckUpViewModel_.super.step1();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void step2() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ScheduleCheckUpViewModel_.super.step2();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }

    @Override
    public void step3() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
            @Override
            public void execute() {
                try {
                    ScheduleCheckUpViewModel_.super.step3();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        });
    }
}
