/*
 * Picks a Bluetooth LE scanning implementation and forwards every scan result to one
 * BLEAviOnCallback. After injection, initBle obtains the adapter and installs either
 * BleUpdatedMode, which uses the LE scanner with a service-UUID filter, or BleCompatibleMode,
 * which uses the adapter-level LE scan. startScan and stopScan delegate to whichever mode was
 * chosen. When setup fails, for example while Bluetooth is off, a receiver waits for the adapter
 * to report STATE_ON and repeats initBle. The callback must be set before scanning starts, because
 * both modes dereference it for every result.
 */
package com.alvafen.app.ble.Bridge;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.ParcelUuid;

import com.alvafen.app.ble.BLEAviOnCallback;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.logger.AviOnLogger;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Manager introduced in order to abstract the behavior of the different API used for bluetooth
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@EBean
public class BLEApiResolver {

    private final static String TAG = "BLEApiResolver";
    /**
     * Only advertisements carrying this service UUID pass the filter in BleUpdatedMode; compatible
     * mode starts its scan without any filter.
     */
    private static final ParcelUuid CSR_SERVICE_UUID = ParcelUuid.fromString("0000FEF1-0000-1000-8000-00805F9B34FB");

    @RootContext
    protected Context context;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    private BluetoothManager mBluetoothManager;

    private BleApiAviOn bleApiAviOn;

    private BLEAviOnCallback bleAviOnCallback;
    /**
     * Set once setup yields a scanner (updated mode) or an adapter (compatible mode); nothing in
     * this class sets it back to false.
     */
    private boolean bleInitialized = false;

    @AfterInject
    void init() {
        initBle();
    }

    private void initBle() {

        // The manager is fetched once and reused, but the adapter below is re-read on every call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }

        // A null manager, or a null adapter reaching the BleUpdatedMode constructor, throws
        // NullPointerException here; it is logged, bleInitialized stays false and the receiver
        // registration below runs.
        try {
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AviOnLogger.i(TAG, "BLE API updated mode");
                bleApiAviOn = new BleUpdatedMode();
                // getBluetoothLeScanner returns null while Bluetooth is off, so updated mode
                // counts as ready only if the constructor obtained a scanner.
                if (mBluetoothLeScanner != null) {
                    bleInitialized = true;
                }
            } else {
                AviOnLogger.i(TAG, "BLE API compatible mode");
                bleApiAviOn = new BleCompatibleMode();
                if (mBluetoothAdapter != null) {
                    bleInitialized = true;
                }
            }
        } catch (NullPointerException e) {
            AviOnLogger.i(TAG, "BLE adapter not found");
        }

        // Later attempts are driven by the adapter state broadcast handled in
        // mOnBluetoothConnectionStateChangeReceiver.
        if (!bleInitialized) {
            AviOnLogger.i(TAG, "BLE not initialized, register BLE receiver");
            BluetoothLeServiceAction.ON_BLUETOOTH_CONNECTION_STATE_CHANGED.register(context, mOnBluetoothConnectionStateChangeReceiver);
        }
    }

    /**
     * Generic callback to receive the notification when a result is produce
     */
    public void setBleAviOnCallback(BLEAviOnCallback bleAviOnCallback) {
        this.bleAviOnCallback = bleAviOnCallback;
    }

    /**
     * True whenever an adapter object was obtained; it does not check whether the radio is on.
     * Both scan methods use it as their guard, so with no adapter they do nothing.
     */
    public boolean isBluetoothAdapterActive() {
        boolean isBluetoothAdapterActive = mBluetoothAdapter != null;
        return isBluetoothAdapterActive;
    }

    public void stopScan(){
        if(isBluetoothAdapterActive()) {
            bleApiAviOn.stopScan();
        }
    }

    public void startScan(){
        if(isBluetoothAdapterActive()){
            bleApiAviOn.startScan();
        }
    }

    public interface BleApiAviOn {
        void startScan();
        void stopScan();
    }

    /**
     * Scanner-based mode; as an inner class it reads and writes the resolver's mBluetoothAdapter
     * and mBluetoothLeScanner directly.
     */
    public class BleUpdatedMode implements BleApiAviOn{
        private ScanCallback callback = null;

        public BleUpdatedMode() {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        @Override
        public void startScan(){
            // Fetched again on each start because stopScan clears the field.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mBluetoothLeScanner != null) {

                List<ScanFilter> scanFilters = Lists.newArrayList();
                scanFilters.add(new ScanFilter.Builder().setServiceUuid(CSR_SERVICE_UUID).build());
                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

                // A new callback is built for each start and kept in the field, so stopScan stops
                // the scan that was started most recently.
                callback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        byte[] emptyByteArray = new byte[0];
                        // Results without a scan record are passed on as a zero-length array
                        // rather than null.
                        byte[] scanRecord = result.getScanRecord() != null ? result.getScanRecord().getBytes() : emptyByteArray;

                        bleAviOnCallback.onScanResult(result.getDevice(), result.getRssi(), scanRecord);
                    }
                };
                mBluetoothLeScanner.startScan(scanFilters, scanSettings, callback);

            } else {
                AviOnLogger.i(TAG, "Failed BLE scanner initialization");
            }
        }

        @Override
        public void stopScan(){
            // Clearing the scanner makes a second stopScan do nothing until startScan runs again.
            if (mBluetoothLeScanner != null) {
                mBluetoothLeScanner.stopScan(callback);
                mBluetoothLeScanner = null;
            }
        }
    }

    public class BleCompatibleMode implements BleApiAviOn{

        /**
         * Created once in the constructor and reused, so stopLeScan receives the same instance
         * that startLeScan registered.
         */
        private BluetoothAdapter.LeScanCallback callback;

        public BleCompatibleMode() {
            callback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    bleAviOnCallback.onScanResult(device, rssi, scanRecord);
                }
            };
        }

        @Override
        public void startScan(){
            mBluetoothAdapter.startLeScan(callback);
        }

        @Override
        public void stopScan(){
            mBluetoothAdapter.stopLeScan(callback);
        }
    }

    /**
     * Broadcast receiver to be notified when the bluetooth state change
     * Intention is to reinitialize any bluetooth api when it happens
     */
    private BroadcastReceiver mOnBluetoothConnectionStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to ERROR, which matches no branch and is ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if(state == BluetoothAdapter.STATE_ON){
                AviOnLogger.i(TAG, "BLE now enabled");
                // initBle runs again only while setup has not yet succeeded, and the receiver is
                // unregistered only when that new attempt succeeds.
                if(!bleInitialized) {
                    initBle();
                    if (bleInitialized) {
                        BLEApiResolver.this.context.unregisterReceiver(this);
                    }
                }
            }
        }
    };
}
