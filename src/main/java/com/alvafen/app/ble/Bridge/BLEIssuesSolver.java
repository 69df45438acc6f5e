/*
 * Works around BLE connection failures from a single shared object. It forces a GATT service-cache
 * refresh through the hidden refresh method, and it reaches into static fields of PowerLock by
 * reflection to drop stale connections or cancel a pending one. It also counts connection failures
 * to decide when to power-cycle the adapter. fixCSRConnectionBug feeds incrementFailCount from its
 * finally block; after enough failures that calls turnOffBLE, and once the single allowed power
 * cycle is spent it posts UnableToConnectEvent. setCSRBridge resets the counters and records the
 * bridge address that fixCSRDisconnect spares. The adapter and the state receiver exist only after
 * afterInject has run with the injected Context.
 */
package com.alvafen.app.ble.Bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.alvafen.app.ble.AviOnBluetoothCallback;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.UnableToConnectEvent;
import com.alvafen.event.EventManager;
import com.crashlytics.android.Crashlytics;
import com.calterex.internal.mesh_le.PowerLock;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;

@EBean(scope = EBean.Scope.Singleton)
public class BLEIssuesSolver {

    private static String TAG = "BLEIssuesSolver";
    /**
     * Number of adapter power cycles allowed; incrementFailCount compares blePowerCycleCount
     * against it.
     */
    private static int maxBLEPowerCycle = 1;

    @RootContext
    protected Context context;

    private enum LogicType {
        SAMSUNG,
        OTHER
    }

    /**
     * Set during construction by initLogic from the manufacturer string.
     */
    private LogicType logicType;

    private BluetoothAdapter mBtAdapter = null;
    /**
     * Failures counted toward the next power cycle; it starts at 0, and setCSRBridge puts it at -1
     * so one extra failure is needed.
     */
    private int failsCount = 0;
    /**
     * Power cycles done so far; it can go one past maxBLEPowerCycle, which marks that the limit
     * has already been reported.
     */
    private int blePowerCycleCount = 0;
    private EventManager eventManager = new EventManager();
    private String mCSRBridge;

    public void setCSRBridge(String csrBridge) {
        mCSRBridge = csrBridge;
        if (mCSRBridge != null) {
            // Starting at -1 means five failures instead of four before a power cycle: the counter
            // goes 0, 1, 2, 3, then 4 exceeds 3. failsCountAfterPowerCycle is left as it is.
            failsCount = -1;
            blePowerCycleCount = 0;
        }
    }

    public void refreshBLEDeviceCache(BluetoothDevice bluetoothDevice) {
        AviOnLogger.i(TAG, "refreshBLEDeviceCache");

        // A GATT client is opened with autoConnect false only to have an object to refresh; it is
        // disconnected and closed right after, without waiting for any callback event.
        BluetoothGatt gattConnection = bluetoothDevice.connectGatt(context, false, new AviOnBluetoothCallback());
        if (gattConnection != null) {
            refreshDeviceCache(gattConnection);
            gattConnection.disconnect();
            gattConnection.close();
        }
    }

    /**
     * Returns the boolean from the hidden refresh call, or false when the lookup, the invocation
     * or the cast throws; such exceptions are logged, not propagated.
     */
    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            AviOnLogger.i(TAG, "refreshDeviceCache");

            // BluetoothGatt.refresh() is hidden, so it is called through reflection
            Method refreshMethod = gatt.getClass().getMethod("refresh");
            if (refreshMethod != null) {
                boolean refreshed = ((Boolean) refreshMethod.invoke(gatt)).booleanValue();
                AviOnLogger.i(TAG, "refreshDeviceCache invoked:" + refreshed);
                return refreshed;
            }
        } catch (Exception e) {
            AviOnLogger.e(TAG, "An exception occured while refreshing device: " + e.toString());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Removes connection entries from the PowerLock map and calls disconnect, but not close, on
     * each underlying BluetoothGatt.
     */
    public void fixCSRDisconnect(String bridgeMac) {
        AviOnLogger.i(TAG, "fixCSRDisconnect");

        try {
            // Static field connections of PowerLock is read reflectively and cast to a ConcurrentSkipListMap keyed
            // by address strings; a missing field or wrong type ends in the catch and is only
            // logged.
            Field gattMeter = PowerLock.class.getDeclaredField("connections");

            if (gattMeter != null) {
                gattMeter.setAccessible(true);
                Object bluetoothGattMeterFullField = gattMeter.get(null);

                if (bluetoothGattMeterFullField != null) {
                    ConcurrentSkipListMap bluetoothGattMeterMap = (ConcurrentSkipListMap) bluetoothGattMeterFullField;
                    if (bluetoothGattMeterMap != null && bluetoothGattMeterMap.keySet().size() > 0) {
                        for (String deviceAddress : (NavigableSet<String>) bluetoothGattMeterMap.keySet()) {
                            // The recorded bridge entry is kept unless bridgeMac names it; when
                            // mCSRBridge is null no key equals it, so every entry is processed.
                            if (!deviceAddress.equals(mCSRBridge)
                                    || (deviceAddress.equals(mCSRBridge) && deviceAddress.equals(bridgeMac))) {

                                Object abstractBluetoothGatt = bluetoothGattMeterMap.get(deviceAddress);

                                // The field named gatt is looked up on each value's own class; if
                                // it is missing, the exception ends the loop and the remaining
                                // entries are left as they are.
                                Field realBluetoothGattA = abstractBluetoothGatt.getClass().getDeclaredField("gatt");
                                realBluetoothGattA.setAccessible(true);
                                BluetoothGatt realGatt = (BluetoothGatt) realBluetoothGattA.get(abstractBluetoothGatt);

                                // Removing a key mid-iteration is permitted because the
                                // ConcurrentSkipListMap key-set iterator is weakly consistent; the
                                // entry is dropped even when realGatt is null.
                                bluetoothGattMeterMap.remove(deviceAddress);

                                if (realGatt != null) {
                                    realGatt.disconnect();
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            AviOnLogger.e(TAG, "Unable to clean connect devices list on CSR Lib: " + e);
        }
    }

    /**
     * Works in two phases. While blePowerCycleCount is below the limit, the fourth failure from 0
     * (failsCount reaches 4) logs, disables the adapter and restarts the count. With the limit of
     * 1, the next call hits the equality branch once, which reports the limit and pushes
     * blePowerCycleCount past it. Every later call then goes to the inner else branch and logs a
     * restart hint on each fifth failure (5, 10, 15).
     */
    public void incrementFailCount() {
        if (blePowerCycleCount < maxBLEPowerCycle) {
            failsCount++;

            if (failsCount > 3) {
                logBLEPowerCycle();

                turnOffBLE();
                blePowerCycleCount++;

                failsCount = 0;
            }
        } else {
            if (blePowerCycleCount == maxBLEPowerCycle) {
                logMaxBLEPowerCycle();
            } else {
                failsCountAfterPowerCycle++;
                boolean reachedLimit = failsCountAfterPowerCycle % 5 == 0;
                if (reachedLimit) {
                    logNeedRestartPhone();
                }
            }
        }
    }

    private void logBLEPowerCycle() {
        Crashlytics.logException(new InterruptedException("Unable to connect after 3 tries"));
    }

    private void logMaxBLEPowerCycle() {
        Crashlytics.logException(new InterruptedException("Max power cycle retries reached"));
        // Pushing the count past maxBLEPowerCycle makes this report and the UnableToConnectEvent
        // happen once, until setCSRBridge resets the count.
        blePowerCycleCount++;
        notifyUnableToConnect();
    }

    /**
     * Counted only after the power-cycle limit has been reported; no method here resets it, so its
     * multiples of 5 continue across setCSRBridge calls.
     */
    private int failsCountAfterPowerCycle = 0;

    private void logNeedRestartPhone() {
        AviOnLogger.i(TAG, "Phone keep failing to connect after max power cycle reached retry number " + failsCountAfterPowerCycle);
        Crashlytics.logException(new InterruptedException("Phone keep failing to connect after max power cycle reached"));
    }

    public BLEIssuesSolver() {
        // Runs before injection, so it can use only Build and the logger, not context.
        initLogic();
    }

    @AfterInject
    protected void afterInject() {
        BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a BluetoothManager, mBtAdapter stays null and no state receiver is registered.
        if (btManager != null) {
            mBtAdapter = btManager.getAdapter();

            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(mReceiver, filter);
        }

        AviOnLogger.d(TAG, "adapter enable " + ((mBtAdapter != null && mBtAdapter.isEnabled()) ? "Y" : "N"));
    }

    /**
     * Only logs adapter state transitions and takes no action; other values, including the ERROR
     * default for a missing extra, match no case and are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF: {
                        AviOnLogger.i(TAG, "BLE STATE OFF");
                        break;
                    }
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        AviOnLogger.i(TAG, "BLE STATE TURNING OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        AviOnLogger.i(TAG, "BLE STATE ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        AviOnLogger.i(TAG, "BLE STATE TURNING ON");
                        break;
                }
            }
        }
    };

    protected void notifyUnableToConnect() {
        eventManager.post(new UnableToConnectEvent());
    }

    /**
     * Closes the GATT held in static pendingConnection of PowerLock and clears both references, so later reads see null
     * instead of a closed object. It also sets the AtomicBoolean in connectPending to false.
     */
    protected void fixCSRConnectionBug() {
        AviOnLogger.i(TAG, "fixCSRConnectionBug");

        try {
            Field gattField = PowerLock.class.getDeclaredField("pendingConnection");
            Field cancelConnectionField = PowerLock.class.getDeclaredField("connectPending");

            if (gattField != null) {
                // The gatt field is looked up on the declared type of pendingConnection, not on
                // the class of the object it holds.
                Field realBluetoothGattA = gattField.getType().getDeclaredField("gatt");
                Object bleGattExtend;
                gattField.setAccessible(true);
                realBluetoothGattA.setAccessible(true);
                bleGattExtend = gattField.get(null);

                BluetoothGatt realBluetoothGatt = null;
                if (bleGattExtend != null) {
                    realBluetoothGatt = (BluetoothGatt) realBluetoothGattA.get(bleGattExtend);

                    if (realBluetoothGatt != null) {
                        // The address is read before close so the log line can still name the
                        // device.
                        String address = realBluetoothGatt.getDevice().getAddress();

                        realBluetoothGatt.disconnect();
                        realBluetoothGatt.close();

                        // Both references are nulled: the inner gatt field first, while
                        // bleGattExtend is still at hand, then the static pendingConnection.
                        realBluetoothGattA.set(bleGattExtend, null);
                        gattField.set(null, null);
                        AviOnLogger.i(TAG, "Cancelled connection to " + address);
                    }
                }
            }

            // Reached even when no pending GATT was found, so the flag is cleared whenever nothing
            // above threw; a null flag value throws here and is only logged.
            if (cancelConnectionField != null) {
                cancelConnectionField.setAccessible(true);
                ((AtomicBoolean) cancelConnectionField.get(null)).set(false);
            }

        } catch (Exception e) {
            AviOnLogger.e(TAG, "Unable to force close on CSR Bluetooth Gatt: " + e);
        }
        finally {
            // Every call counts as a failure, whether the reflection succeeded or threw, so
            // repeated calls drive the power-cycle logic.
            incrementFailCount();
        }
    }

    private void initLogic() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        // The manufacturer is lowercased first, so "Samsung" and "SAMSUNG" both select SAMSUNG;
        // any other maker gets OTHER.
        switch (manufacturer) {
            case "samsung":
                logicType = LogicType.SAMSUNG;
                AviOnLogger.i(TAG, "LOGIC SAMSUNG");
                break;
            default:
                logicType = LogicType.OTHER;
                AviOnLogger.i(TAG, "LOGIC OTHER");
        }
    }

    /**
     * Meant to run on the UI thread, where the subclass override posts it with zero delay;
     * disable() turns off the whole adapter, not just this app's connections.
     */
    @UiThread
    protected void turnOffBLE() {
        AviOnLogger.i(TAG, "turnOffBLE");
        mBtAdapter.disable();
    }
}
