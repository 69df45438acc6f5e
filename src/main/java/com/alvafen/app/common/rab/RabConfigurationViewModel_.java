/*
 * Wraps RabConfigurationViewModel so that it is built with its collaborators already set, and so
 * that step1, ScanWifi, step2, sendPassword and step3 run on a background thread. The constructor
 * and rebind both store a context and call init_, which fills the inherited fields from it. Each
 * overridden step hands the superclass body to BackgroundExecutor and returns at once, so a caller
 * gets no result back and must not expect the work to be done when the call returns.
 */
package com.alvafen.app.common.rab;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.BackgroundExecutor;

public final class RabConfigurationViewModel_
    extends RabConfigurationViewModel
{

    private Context context_;

    /**
     * Private, so instances come only from getInstance_, and every instance has its fields filled
     * before it is handed out.
     */
    private RabConfigurationViewModel_(Context context) {
        context_ = context;
        init_();
    }

    public static RabConfigurationViewModel_ getInstance_(Context context) {
        // Builds a new instance on every call; nothing here caches it, so two calls give two view
        // models with separate state.
        return new RabConfigurationViewModel_(context);
    }

    /**
     * Only application is found without the context; the other four fields are looked up with
     * context_, and context is set to that same object.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
        context = context_;
    }

    /**
     * Points the view model at another context and looks every collaborator up again, replacing
     * the ones set before.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    @Override
    public void step1() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // Calls the superclass body; calling step1 here would submit another task
                    // instead of doing the work.
                    RabConfigurationViewModel_.super.step1();
                } catch (final Throwable e) {
                    // Any failure, including an Error, goes to the default uncaught-exception
                    // handler instead of being lost inside the executor's thread.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void ScanWifi() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    RabConfigurationViewModel_.super.ScanWifi();
                } catch (final Throwable e) {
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
                    RabConfigurationViewModel_.super.step2();
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void sendPassword(final String password) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    RabConfigurationViewModel_.super.sendPassword(password);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void step3(final String password) {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    RabConfigurationViewModel_.super.step3(password);
                } catch (final Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
