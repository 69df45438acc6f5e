/*
 * Wires a SamsungBridge with its beans and runs its scan and connection steps as
 * BackgroundExecutor tasks. Each task calls the superclass method later on a pool thread, while
 * the caller returns at once. The task delays set the timing: a scan restart waits 500 ms, connect
 * waits 500 ms and is queued under BLE_CONNECTION, and the scan timeout fires 6000 ms after it is
 * scheduled, under the BLE_SCAN_TIMEOUT id. startScan and stopScan share a serial key, so they run
 * in the order they were submitted. Exceptions from the wrapped calls go to the default
 * uncaught-exception handler.
 */
package com.alvafen.app.ble.Bridge;

import android.content.Context;

import com.alvafen.app.AviOnApplication_;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.ble.response.dimming.BLEPushMessageResponseListener_;
import com.alvafen.radar.TrackEventExecutor_;
import com.alvafen.util.PermissionsHelper_;

import org.androidannotations.api.BackgroundExecutor;

/**
 * Generated subclass of SamsungBridge: injects its beans and runs the @Background methods on
 * BackgroundExecutor.
 */
public final class SamsungBridge_
    extends SamsungBridge
{

    /**
     * The context handed to getInstance_, used for every bean lookup in init_.
     */
    private Context context_;

    /**
     * init_ runs inside the constructor, so getInstance_ returns an instance whose afterInject has
     * already run.
     */
    private SamsungBridge_(Context context) {
        context_ = context;
        init_();
    }

    /**
     * Builds a new instance on every call (the bean is not a singleton); BridgeController keeps
     * the one it picks.
     */
    public static SamsungBridge_ getInstance_(Context context) {
        return new SamsungBridge_(context);
    }

    /**
     * Every bean field is assigned before afterInject, so afterInject can use any of them.
     */
    private void init_() {
        aviOnApplication = AviOnApplication_.getInstance();
        bleApiResolver = BLEApiResolver_.getInstance_(context_);
        session = AviOnSession_.getInstance_(context_);
        bleIssuesSolver = BLEIssuesSolver_.getInstance_(context_);
        permissionsHelper = PermissionsHelper_.getInstance_(context_);
        trackEventExecutor = TrackEventExecutor_.getInstance_(context_);
        pushMessageResponseListener = BLEPushMessageResponseListener_.getInstance_(context_);
        deviceSelector = BluetoothLeDeviceSelector_.getInstance_(context_);
        // The root context is set before afterInject, which creates the gateway with it.
        context = context_;
        afterInject();
    }

    @Override
    public void onConnected() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.onConnected();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * With the 6000 ms delay, a timeout scheduled when a scan starts at t = 0 runs the superclass
     * method no sooner than t = 6 s.
     */
    @Override
    protected void scheduleScanTimeout() {
        // The id lets stopScan cancel this task with BackgroundExecutor.cancelAll.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("BLE_SCAN_TIMEOUT", 6000L, "") {


            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.scheduleScanTimeout();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void startScanWithDelay() {
        // The superclass body of startScanWithDelay starts no sooner than 500 ms after the call.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "") {


            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.startScanWithDelay();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void startScan() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "startscan") {


            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.startScan();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void stopScan() {
        // stopScan uses the same startscan key as startScan, so a stop submitted after a start
        // runs only once that start has finished.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "startscan") {


            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.stopScan();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void connect() {
        // connect both waits 500 ms and queues under BLE_CONNECTION, so back-to-back connect calls
        // run one at a time, each at least half a second after it was submitted.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 500L, "BLE_CONNECTION") {


            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.connect();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    public void disconnect() {
        // disconnect has neither the delay nor the BLE_CONNECTION key, so it can run while a
        // connect task is still waiting.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.disconnect();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * connectionState is captured as a final parameter, so each queued task applies the value
     * passed to its own call even if further changes follow.
     */
    @Override
    protected void changeConnectionState(final ConnectionState connectionState) {
        // Tasks sharing the "changeConnectionState" key run one at a time, in the order submitted.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "changeConnectionState") {


            @Override
            public void execute() {
                try {
                    SamsungBridge_.super.changeConnectionState(connectionState);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

}
