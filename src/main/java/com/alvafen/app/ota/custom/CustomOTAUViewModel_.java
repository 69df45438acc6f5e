/*
 * Wires a CustomOTAUViewModel's dependencies and moves five of its write and commit steps onto the
 * UI thread. getInstance_ builds a new instance on every call. The constructor stores the context
 * and runs init_, which fills the inherited fields from other factories, and rebind repeats that
 * with a new context. Each override wraps the matching super method in a Runnable and hands it to
 * UiThreadExecutor.runTask with a fixed delay in milliseconds, so callers on any thread reach the
 * base logic on the main thread.
 */
package com.alvafen.app.ota.custom;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.UiThreadExecutor;

public final class CustomOTAUViewModel_
    extends CustomOTAUViewModel
{

    private Context context_;

    private CustomOTAUViewModel_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * No instance is cached, so two callers never share view model state.
     */
    public static CustomOTAUViewModel_ getInstance_(Context context) {
        return new CustomOTAUViewModel_(context);
    }

    /**
     * Must run before any write method, because the base class reads these inherited fields; only
     * application is fetched without the context.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(context_);
        locationService = LocationService_.getInstance_(context_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(context_);
        firmwareManager = FirmwareManager_.getInstance_(context_);
    }

    /**
     * Refills every dependency from the new context, replacing those built from the old one.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    protected void writeCommand(final OTACommand command) {
        {
            // Zero delay, so the command runs as soon as the main thread reaches it.
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    CustomOTAUViewModel_.super.writeCommand(command);
                }

            }
            , 0L);
        }
    }

    protected void writeMessage() {
        {
            // Each message write waits 50 ms before running on the main thread.
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    CustomOTAUViewModel_.super.writeMessage();
                }

            }
            , 50L);
        }
    }

    protected void startWriteData() {
        {
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    CustomOTAUViewModel_.super.startWriteData();
                }

            }
            , 0L);
        }
    }

    protected void startWriteMessage() {
        {
            // A 200 ms delay comes before the base startWriteMessage runs.
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    CustomOTAUViewModel_.super.startWriteMessage();
                }

            }
            , 200L);
        }
    }

    protected void commitPackage() {
        {
            // The package commit also waits 200 ms before running on the main thread.
            UiThreadExecutor.runTask("", new Runnable() {


                public void run() {
                    CustomOTAUViewModel_.super.commitPackage();
                }

            }
            , 200L);
        }
    }

}
