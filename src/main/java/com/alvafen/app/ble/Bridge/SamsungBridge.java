/*
 * Runs scanning and connecting as separate phases for a BLE mesh bridge. Each scan is limited by a
 * timed task that stops it and starts a new one shortly after. initializeConnection stops the scan
 * before the mesh gateway initializes the chosen bridge. When no bridge is found or initialize
 * fails, scanning resumes after SCAN_DELAY. When connect sees no devices at all, it starts a scan.
 * startScan and stopScan share the "startscan" serial queue, and the timeout task carries the
 * BLE_SCAN_TIMEOUT id so stopScan can cancel it.
 */
package com.alvafen.app.ble.Bridge;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.UpdateMeshInfoEvent;
import com.alvafen.radar.ScanRadarEvent;
import com.google.common.base.Optional;

import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;
import org.androidannotations.api.BackgroundExecutor;

@EBean
public class SamsungBridge extends BLEBridge {
    private final static String TAG = SamsungBridge.class.getSimpleName();
    /**
     * Id of the scheduled scan timeout, used by BackgroundExecutor.cancelAll in stopScan.
     */
    private static final String BLE_SCAN_TIMEOUT = "BLE_SCAN_TIMEOUT";
    /**
     * Milliseconds a scan runs before scheduleScanTimeout stops and restarts it.
     */
    private static final int SCAN_TIMEOUT = 6000;
    /**
     * Milliseconds between a call to connect and its execution.
     */
    private static final int START_CONNECTION_DELAY = 500;
    /**
     * Milliseconds startScanWithDelay waits before calling startScan.
     */
    private static final int SCAN_DELAY = 500;

    @Override
    @Background
    public void onConnected() {
        super.onConnected();
        try {
            cancelConnectionTimeOut();
            listen(true);
            sendConnectionEventAndStopStopWatch();
        } catch (Exception e) {
            AviOnLogger.e(TAG, e.toString());
        }
    }

    /**
     * Example: a scan started at t=0 with no cancel is stopped at 6000 ms and started again at
     * about 6500 ms, giving a repeating scan and pause cycle.
     */
    @Background(delay = SCAN_TIMEOUT, id = BLE_SCAN_TIMEOUT)
    protected void scheduleScanTimeout() {
        AviOnLogger.i(TAG, "Scan timeout");
        stopScan();
        startScanWithDelay();
    }

    @Background(delay = SCAN_DELAY)
    protected void startScanWithDelay() {
        AviOnLogger.i(TAG, "startScanWithDelay");
        startScan();
    }

    @Override
    @Background(serial = "startscan")
    public void startScan() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            AviOnLogger.i(TAG, "start Scan: BLE adapter is OFF");
            changeConnectionState(ConnectionState.DISCONNECTED);
            return;
        }

        // Returns before any state change while a bridge is connected or connecting, so the
        // timeout cycle stops restarting scans during a connection.
        if (isBridgeConnected() || isBridgeConnecting()) return;

        AviOnLogger.i(TAG, "start Scan");
        if (AviOnApplication.getInstance().isOnBackground()
                || !session.isAuthenticated()
                || isBridgeConnected()) {
            return;
        }

        // Any state other than CONNECTED, CONNECTING or DISCONNECTED is reset to DISCONNECTED.
        if (!ConnectionState.CONNECTED.equals(getConnectionState())
                && !ConnectionState.CONNECTING.equals(getConnectionState())
                && !ConnectionState.DISCONNECTED.equals(getConnectionState())) {
            changeConnectionState(ConnectionState.DISCONNECTED);
        }

        AviOnLogger.i(TAG, "startScan - scan running: " + isScanning + " Conn. state: " + getConnectionState());
        // A running scan is left alone, so only a newly started scan arms a timeout.
        if (!isScanning) {
            isScanning = true;
            scanStopwatch.reset();
            scanStopwatch.start();
            AviOnLogger.i(TAG, "START LE SCAN");
            eventManager.post(new UpdateMeshInfoEvent("START SCAN"));
            bleApiResolver.startScan();
            scheduleScanTimeout();
        }
    }

    @Override
    @Background(serial = "startscan")
    public void stopScan() {
        try {
            if (isScanning) {
                if (scanStopwatch.isRunning()) {
                    scanStopwatch.stop();
                    trackEventExecutor.trackEvent(new ScanRadarEvent(String.valueOf(scanStopwatch.elapsed(TimeUnit.MILLISECONDS)), String.valueOf(deviceSelector.getDevicesCount())));
                }
                AviOnLogger.i(TAG, "STOP LE SCAN elapsed time: " + scanStopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
                bleApiResolver.stopScan();
                AviOnLogger.i(TAG, "cancelled scan timeout");
                // Cancels the pending timeout without interrupting one already running, so a
                // timeout that calls stopScan itself still goes on to restart the scan.
                BackgroundExecutor.cancelAll(BLE_SCAN_TIMEOUT, false);
            }
        } catch (Exception e) {
            AviOnLogger.e(TAG, e.toString());
        } finally {
            // Cleared even if stopping threw; unlike the connection path, no connection timeout is
            // cancelled here.
            isScanning = false;
        }
    }

    private void initializeConnection() {
        Optional<BluetoothLeDeviceSelector.BLEDevice> bleDeviceOptional = deviceSelector.getBestBridge();
        if (bleDeviceOptional.isPresent()) {
            // The scan is stopped before initialize, so scanning and connecting do not overlap.
            stopScan();
            BluetoothLeDeviceSelector.BLEDevice bleDevice = bleDeviceOptional.get();
            String description = "Try to connect: " + bleDevice.device.getAddress() + " retry: " + bleDevice.retryCounter;
            AviOnLogger.d(TAG, description);
            if (getMeshGateway().initialize(bleDevice.device)) {
                checkConnection();
                eventManager.post(new UpdateMeshInfoEvent(description));
                connectedStopwatch.reset();
                connectedStopwatch.start();
            } else {
                // A failed initialize returns to scanning after SCAN_DELAY ms instead of calling
                // connect again.
                startScanWithDelay();
            }
        } else {
            AviOnLogger.i(TAG, "No bridge available");
            stopScan();
            bleIssuesSolver.fixCSRConnectionBug();
            startScanWithDelay();
        }
    }

    @Override
    @Background(delay = START_CONNECTION_DELAY, serial = "BLE_CONNECTION")
    public void connect() {
        AviOnLogger.d(TAG, "connect()");
        // Proceeds only if the session is authenticated and ready, no bridge is connecting or
        // connected, and an adapter exists.
        if (!session.isAuthenticated() || !session.isReady() || isBridgeConnecting() || isBridgeConnected() || mBluetoothAdapter == null) {
            AviOnLogger.d(TAG, "Connection not available");
            return;
        }

        if (deviceSelector.hasAnyAvailableDevice()) {
            AviOnLogger.d(TAG, "has available devices");
            AviOnLogger.d(TAG, "ConnectionState: " + getConnectionState());
            // A veto from isAbleToConnect or OTA mode ends the attempt without restarting the
            // scan.
            if (!isAbleToConnect() || aviOnApplication.isInOTAUMode()) {
                return;
            }
            initializeConnection();
        } else {
            AviOnLogger.d(TAG, "No available devices");
            // With no known devices, connect falls back to scanning.
            startScan();
        }
    }
}
