/*
 * Routes the OTA view model's operations through the Android main thread and supplies its
 * collaborators. The constructor and rebind both set appContext_ and then call init_, which fills
 * the inherited fields from the shared accessors. Each overridden method returns at once and posts
 * a Runnable through UiThreadExecutor. That Runnable later calls the superclass body after a fixed
 * delay, so a caller never sees the effect synchronously.
 */
package com.alvafen.app.ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.LocationService.LocationService_;
import com.alvafen.app.ble.Bridge.BLEIssuesSolver_;
import com.alvafen.app.common.HardwareDescriptorUtils_;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper_;
import com.alvafen.persistence.FirmwareManager_;

import org.androidannotations.api.UiThreadExecutor;

public final class OTAUViewModel_
    extends OTAUViewModel
{

    /**
     * Context that init_ hands to every accessor; it must be assigned before init_ runs, which is
     * why the constructor and rebind set it first.
     */
    private Context appContext_;

    private OTAUViewModel_(Context context) {
        appContext_ = context;
        init_();
    }

    /**
     * Builds a new instance on every call rather than caching one, so each caller gets its own
     * view model state.
     */
    public static OTAUViewModel_ getInstance_(Context context) {
        return new OTAUViewModel_(context);
    }

    /**
     * The inherited context field is set to the same appContext_ used for all the other lookups.
     */
    private void init_() {
        application = AviOnApplication_.getInstance();
        session = AviOnSession_.getInstance_(appContext_);
        locationService = LocationService_.getInstance_(appContext_);
        hardwareDescriptorUtils = HardwareDescriptorUtils_.getInstance_(appContext_);
        firmwareManager = FirmwareManager_.getInstance_(appContext_);
        scheduleAndScenesHelper = ScheduleAndScenesHelper_.getInstance_(appContext_);
        bleIssuesSolver = BLEIssuesSolver_.getInstance_(appContext_);
        context = appContext_;
    }

    /**
     * Replacing the context alone would leave the collaborators bound to the old one, so init_ is
     * rerun to fetch all of them again for the new context.
     */
    public void rebind(Context context) {
        appContext_ = context;
        init_();
    }

    /**
     * The superclass body runs on the main thread 500 ms after the call; for example, a call at
     * t=0 runs fetchToTarget at about t=500 ms.
     */
    protected void fetchToTarget() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OTAUViewModel_.super.fetchToTarget();
            }

        }
        , 500);
    }

    /**
     * The superclass body starts one second after the call.
     */
    protected void waitAndConnectOTA() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OTAUViewModel_.super.waitAndConnectOTA();
            }

        }
        , 1000);
    }

    /**
     * A zero delay still posts the task, so it runs after the current main-thread message
     * finishes, even when called from the main thread.
     */
    protected void startDownloading() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OTAUViewModel_.super.startDownloading();
            }

        }
        , 0);
    }

    protected void readNextCsBlock() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OTAUViewModel_.super.readNextCsBlock();
            }

        }
        , 0);
    }

    public void onOtauStarted() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OTAUViewModel_.super.onOtauStarted();
            }

        }
        , 0);
    }

    public void doIt() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OTAUViewModel_.super.doIt();
            }

        }
        , 500);
    }

    /**
     * The superclass body runs 2500 ms later.
     */
    protected void pauseBLEServiceOnBackground() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OTAUViewModel_.super.pauseBLEServiceOnBackground();
            }

        }
        , 2500);
    }

    protected void turnOffBLE() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OTAUViewModel_.super.turnOffBLE();
            }

        }
        , 0);
    }

    protected void unpairAndFetch() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OTAUViewModel_.super.unpairAndFetch();
            }

        }
        , 0);
    }

    /**
     * The superclass body waits 3000 ms before it runs.
     */
    protected void disconnectGatAndTurnOffBle() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OTAUViewModel_.super.disconnectGatAndTurnOffBle();
            }

        }
        , 3000);
    }

    protected void unpairAndReconnect() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OTAUViewModel_.super.unpairAndReconnect();
            }

        }
        , 3000);
    }

    protected void refreshCacheAfterOTA() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OTAUViewModel_.super.refreshCacheAfterOTA();
            }

        }
        , 0);
    }

    /**
     * Unlike the other tasks, this one carries the id "checkForConnection", so
     * UiThreadExecutor.cancelAll with that id can drop it during its 60000 ms (one minute) wait.
     */
    protected void checkForConnectionDelayed() {
        UiThreadExecutor.runTask("checkForConnection", new Runnable() {


            @Override
            public void run() {
                OTAUViewModel_.super.checkForConnectionDelayed();
            }

        }
        , 60000);
    }

    /**
     * The superclass body runs 3000 ms after the call, with no id of its own.
     */
    protected void checkForConnection() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OTAUViewModel_.super.checkForConnection();
            }

        }
        , 3000);
    }

    /**
     * device is final so that the anonymous Runnable can capture it and pass it on 500 ms later.
     */
    protected void acceptPairRequest(final BluetoothDevice device) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OTAUViewModel_.super.acceptPairRequest(device);
            }

        }
        , 500);
    }

    /**
     * This has the longest delay apart from checkForConnectionDelayed: the superclass body runs
     * 10000 ms, or ten seconds, after the call.
     */
    protected void dfuModeDelayed() {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                OTAUViewModel_.super.dfuModeDelayed();
            }

        }
        , 10000);
    }

}
