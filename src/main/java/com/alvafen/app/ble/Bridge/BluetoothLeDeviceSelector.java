/*
 * Tracks Bluetooth devices seen while scanning and picks the one to try as bridge: the strongest
 * signal among those still available. addDevice fills a set that treats devices with the same
 * address as one. getBestBridge sorts that set by descending RSSI into mSortedDevices and takes
 * the first device whose retry and time limits allow another try. changeBridgeState records the
 * outcome on the chosen device: it counts attempts, ends the search on CONNECTED and counts a
 * cycle when every candidate is used up. After MAX_CYCLES such cycles, or after a connection, all
 * state is cleared and devices must be added again.
 */
package com.alvafen.app.ble.Bridge;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.BLEDeviceFoundEvent;
import com.alvafen.bus.UpdateMeshInfoEvent;
import com.alvafen.event.EventManager;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.util.DateUtils;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Ordering;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class BluetoothLeDeviceSelector {

    private static final String TAG = BluetoothLeDeviceSelector.class.getSimpleName();
    /**
     * Number of exhausted passes allowed before reset() drops every device; isValid is true only
     * while cyclesCounter is below it.
     */
    private static final int MAX_CYCLES = 2;

    private final EventManager eventManager = new EventManager();

    /**
     * A concurrent set; lookups and sorting work on list copies of it, and membership follows
     * BLEDevice.equals, which compares addresses.
     */
    private Set<BLEDevice> mDevicesInRange = Sets.newConcurrentHashSet();
    /**
     * Snapshot of mDevicesInRange sorted strongest first; rebuilt by sortDevicesIfNeed and emptied
     * by clearCache and reset.
     */
    private List<BLEDevice> mSortedDevices = Lists.newArrayList();
    private BLEDevice bestBridge;
    private int cyclesCounter = 0;

    @RootContext
    protected Context context;

    @Bean
    protected TrackEventExecutor trackEventExecutor;

    /**
     * Set by every addDevice call, because an RSSI update can change the order even when the
     * device count stays the same.
     */
    private boolean sortNeed = false;

    public void addDevice(BluetoothDevice device, int rssi) {
        // Matched by BluetoothDevice equality against a copy of the set.
        Optional<BLEDevice> p = getBLEDevice(device);
        sortNeed = true;

        if (p.isPresent()) {
            BLEDevice bleDevice = p.get();
            bleDevice.rssi = rssi;
            bleDevice.scanFoundDate = new Date();
            AviOnLogger.d(TAG, "Updated device " + device.getAddress() + " rssi: " + rssi);
        } else {
            // The found event is posted only for a device not seen before.
            eventManager.post(new BLEDeviceFoundEvent());
            mDevicesInRange.add(new BLEDevice(device, rssi));
            AviOnLogger.d(TAG, "Added device " + device.getAddress() + " rssi: " + rssi);
        }
    }

    /**
     * True as soon as any device has been seen, even if all of them are out of retries.
     */
    public boolean hasAnyAvailableDevice() {
        AviOnLogger.i(TAG, "hasAnyAvailableDevice - Devices in range: " + mDevicesInRange.size() + " bestBridge: " + String.valueOf(bestBridge != null));
        return !mDevicesInRange.isEmpty();
    }

    /**
     * When the set is empty nothing is recomputed and the previous bestBridge, possibly null, is
     * returned. A best bridge that is CONNECTING keeps its place even if a stronger device is
     * available. An empty result also resets retry counters and attempt dates on every device, so
     * the next call can offer them again.
     */
    public Optional<BLEDevice> getBestBridge() {
        if (!mDevicesInRange.isEmpty()) {
            sortDevicesIfNeed();
            Optional<BLEDevice> first = getFirstAvailable();
            if (first.isPresent()) {
                BLEDevice candidate = first.get();
                if (bestBridge != null) {
                    if (!bestBridge.state.isConnecting())
                        this.bestBridge = candidate;
                } else {
                    this.bestBridge = candidate;
                }
            } else {
                AviOnLogger.i(TAG, "Best Bridge discarded");
                this.bestBridge = null;
            }
        }

        Optional<BLEDevice> p = Optional.fromNullable(bestBridge);
        if (p.isPresent()) {
            AviOnLogger.i(TAG, "Bridge candidate " + bestBridge.device.getAddress() + " tries " + bestBridge.retryCounter);
        } else {
            AviOnLogger.i(TAG, "Best Bridge not available");
            clearCache();
        }

        return p;
    }

    /**
     * Unlike reset, keeps the devices and cyclesCounter and only makes every device available
     * again.
     */
    private void clearCache() {
        AviOnLogger.i(TAG, "Clear cache");
        mSortedDevices.clear();
        for (BLEDevice ble : mDevicesInRange) {
            ble.reset();
        }
    }

    public void reset() {
        AviOnLogger.i(TAG, "Reset devices");
        mSortedDevices.clear();
        mDevicesInRange.clear();
        cyclesCounter = 0;
        bestBridge = null;
    }

    public int getDevicesCount() {
        return mDevicesInRange.size();
    }

    /**
     * Applies only to bestBridge; with no best bridge the call does nothing.
     */
    public void changeBridgeState(BLEBridge.ConnectionState state) {
        BLEDevice bleDevice = bestBridge;
        if (bleDevice != null) {
            AviOnLogger.i(TAG, "Device " + bleDevice + " change state to " + state);
            bleDevice.state = state;

            switch (state) {
                case CONNECTING:
                    // Only the first CONNECTING after a reset stamps the date and counts a try, so
                    // repeated CONNECTING reports do not raise retryCounter.
                    if (bleDevice.lastConnectionAttemptDate == null) {
                        bleDevice.lastConnectionAttemptDate = new Date();
                        increaseTryCounter();
                    }
                    break;
                case CONNECTED:
                    // bridgeFound empties the set, so the cycle check below is skipped; with no
                    // break, control falls into default, which does nothing.
                    bridgeFound();

                default:
                    break;
            }

            // A cycle ends when devices exist, none in the sorted list is available and no attempt
            // is in progress. Example: after the second such cycle, cyclesCounter is 2, isValid (2
            // > 2) is false and everything is reset.
            if (!mDevicesInRange.isEmpty() && !getFirstAvailable().isPresent() && (bestBridge == null || bestBridge.state.isCancelled() || bestBridge.state.isDisconnected())) {
                cycleCompleted();

                if (!isValid()) {
                    reset();
                }
            }
        }
    }

    private void increaseTryCounter() {
        bestBridge.retryCounter++;
        AviOnLogger.i(TAG, "Best Bridge " + bestBridge + " tries " + bestBridge.retryCounter);
        eventManager.post(new UpdateMeshInfoEvent("Best Bridge " + bestBridge + " tries " + bestBridge.retryCounter));

        trackEventExecutor.getConnectionInfo().initBridgeAttempt();
        // The MAC is stripped of colons and uppercased before MACAddressSanitizer converts it; for
        // example "0a:1b" becomes "0A1B" first.
        trackEventExecutor.getConnectionInfo().setMacAddress(MACAddressSanitizer.changeOriginalFormat(String.valueOf(bestBridge.device.getAddress().replace(":", "")).toUpperCase()));
        trackEventExecutor.getConnectionInfo().setRssi(String.valueOf(bestBridge.rssi));
    }

    private boolean isValid() {
        return MAX_CYCLES > cyclesCounter;
    }

    private void bridgeFound() {
        AviOnLogger.i(TAG, "Bridge " + bestBridge + " found");
        reset();
    }

    public BluetoothDevice getBridge() {
        return bestBridge != null ? bestBridge.device : null;
    }

    private class OrderingBySignalStrength extends Ordering<BLEDevice> {
        @Override
        public int compare(BLEDevice o1, BLEDevice o2) {
            return com.google.common.primitives.Ints.compare(o1.rssi, o2.rssi);
        }
    }

    public class BLEDevice {

        private static final int MAX_RETRY = 2;

        public BluetoothDevice device;
        public int rssi = 0;
        public BLEBridge.ConnectionState state;
        public int retryCounter = 0;
        public Date lastConnectionAttemptDate;
        public Date scanFoundDate;

        public BLEDevice(BluetoothDevice device, int rssi) {
            this.device = device;
            this.rssi = rssi;
            this.state = BLEBridge.ConnectionState.DISCONNECTED;
        }

        @Override
        public int hashCode() {
            return device.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            // Equality uses only the address, so a device scanned again maps to the existing entry
            // and keeps its retry state.
            return o != null && o instanceof BLEDevice && ((BLEDevice) o).device.getAddress().equals(device.getAddress());
        }

        public boolean isAvailable() {
            boolean isAvailable = false;

            // a device stops being available once 5 seconds have passed since its connection attempt
            if ((lastConnectionAttemptDate == null || !DateUtils.get().isTimeElapsedSeconds(lastConnectionAttemptDate, 5))) {
                // Inside the window at most MAX_RETRY tries are allowed: retryCounter 0 or 1 is
                // available, 2 is not.
                isAvailable = MAX_RETRY > retryCounter;
            }

            // Used only for the log line; it is 0 when no attempt has been made.
            long lastConnectionDiff = lastConnectionAttemptDate != null ? (new Date().getTime() - lastConnectionAttemptDate.getTime()) : 0;
            AviOnLogger.i(TAG, "isAvailable(): " + isAvailable + " retryCounter: " + retryCounter + " lastConnectionDiff: " + (lastConnectionAttemptDate == null ? "NONE" : lastConnectionDiff) + " " + device);
            return isAvailable;
        }

        /**
         * Clears only retry state; rssi, state and scanFoundDate are kept.
         */
        public void reset() {
            AviOnLogger.i(TAG, "Reset device " + device.getAddress() + " rssi " + rssi);
            retryCounter = 0;
            lastConnectionAttemptDate = null;
        }

        private boolean isInValidRange() {
            return rssi < 0 && rssi > -85;
        }

        @Override
        public String toString() {
            return "MAC: " + device.getAddress() + " rssi " + rssi;
        }
    }

    private Optional<BLEDevice> getBLEDevice(final BluetoothDevice bleDevice) {
        return Iterators.tryFind(Lists.newArrayList(mDevicesInRange).iterator(), new Predicate<BLEDevice>() {
            @Override
            public boolean apply(BLEDevice element) {
                return element.device.equals(bleDevice);
            }
        });
    }

    private Optional<BLEDevice> getFirstAvailable() {
        return Iterators.tryFind(Lists.newArrayList(mSortedDevices).iterator(), new Predicate<BLEDevice>() {
            @Override
            public boolean apply(BLEDevice element) {
                return element.isAvailable();
            }
        });
    }

    /**
     * Availability is checked again, so a cycle is counted only when nothing in the sorted list
     * can be tried; the cache is then cleared so the next pass starts with fresh counters.
     */
    private void cycleCompleted() {
        if (!getFirstAvailable().isPresent()) {
            cyclesCounter++;
            Log.d(TAG, "Cycle " + cyclesCounter + " completed");
            clearCache();
        }
    }

    private void sortDevicesIfNeed() {
        int size = mDevicesInRange.size();
        int sortedSize = mSortedDevices.size();

        // Rebuilds when a new device makes the set larger than the snapshot or an RSSI has
        // changed; reverse() turns ascending RSSI into strongest first, e.g. -45 before -80.
        if (sortedSize < size || sortNeed) {
            sortNeed = false;
            mSortedDevices = Lists.newArrayList(mDevicesInRange);
            Collections.sort(mSortedDevices, new OrderingBySignalStrength().reverse());
        }
    }
}
