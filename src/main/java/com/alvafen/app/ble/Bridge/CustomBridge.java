/*
 * Drives a combined scan-and-connect cycle to a mesh bridge over BLE, with each step on a
 * background thread. startScan checks the adapter, foreground state, authentication and location
 * permission, begins a scan if none is running, and then always calls connect. connect asks
 * deviceSelector for the best bridge and has the mesh gateway initialize it. When no bridge is
 * found or initialize fails, it tries again one second later through connectWithDelay. The
 * isScanning flag and the stopwatches are shared state from BLEBridge, and onConnected ends
 * scanning once a link exists.
 */
package com.alvafen.app.ble.Bridge;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.UpdateMeshInfoEvent;
import com.alvafen.radar.ScanRadarEvent;
import com.alvafen.util.PermissionsHelper;
import com.google.common.base.Optional;

import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

@EBean
public class CustomBridge extends BLEBridge {
    private final static String TAG = CustomBridge.class.getSimpleName();

    /**
     * Milliseconds that connectWithDelay waits before calling connect again.
     */
    private final static int CONNECTION_DELAY = 1000;

    @Override
    @Background
    public void onConnected() {
        super.onConnected();
        // Failures in these steps are logged and not rethrown.
        try {
            cancelConnectionTimeOut();
            if (mBluetoothAdapter != null) {
                stopScan();
            }
            listen(true);
            sendConnectionEventAndStopStopWatch();
        } catch (Exception e) {
            AviOnLogger.e(TAG, e.toString());
        }
    }

    @Override
    @Background(serial = "startScan")
    public void startScan() {
        // With no adapter or Bluetooth off, the state is forced to DISCONNECTED and no scan or
        // connect is attempted.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            AviOnLogger.i(TAG, "start Scan: BLE adapter is OFF");
            changeConnectionState(ConnectionState.DISCONNECTED);
            return;
        }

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

        // Without location permission it returns before scanning and before connect.
        if (!PermissionsHelper.isLocationPermissionGranted(context)) {
            AviOnLogger.i(TAG, "startScan - cancelled because it requires Location permission");
            return;
        }

        AviOnLogger.i(TAG, "startScan - scan running: " + isScanning + " Conn. state: " + getConnectionState());
        // Only one scan runs at a time; a repeated call skips this block but still reaches
        // connect.
        if (!isScanning) {
            scanStopwatch.reset();
            scanStopwatch.start();
            AviOnLogger.i(TAG, "START LE SCAN");
            eventManager.post(new UpdateMeshInfoEvent("START SCAN"));
            bleApiResolver.startScan();
            isScanning = true;
        }

        connect();
    }

    @Override
    @Background(serial = "startScan")
    public void stopScan() {
        try {
            if (isScanning) {
                if (scanStopwatch.isRunning()) {
                    scanStopwatch.stop();
                    // Reports the scan length in milliseconds and the count of devices seen, both
                    // as strings.
                    trackEventExecutor.trackEvent(new ScanRadarEvent(String.valueOf(scanStopwatch.elapsed(TimeUnit.MILLISECONDS)), String.valueOf(deviceSelector.getDevicesCount())));
                }
                AviOnLogger.i(TAG, "STOP LE SCAN elapsed time: " + scanStopwatch.elapsed(TimeUnit.MILLISECONDS) + " ms");
                bleApiResolver.stopScan();
            }
        } catch (Exception e) {
            AviOnLogger.e(TAG, e.toString());
        } finally {
            // Runs even if stopping threw, so the flag is cleared and the connection timeout is
            // cancelled on every call.
            isScanning = false;
            cancelConnectionTimeOut();
        }
    }

    private void initializeConnection() {
        // Both an absent best bridge and a failed initialize lead to another attempt
        // CONNECTION_DELAY ms later.
        Optional<BluetoothLeDeviceSelector.BLEDevice> bleDeviceOptional = deviceSelector.getBestBridge();
        if (bleDeviceOptional.isPresent()) {
            BluetoothLeDeviceSelector.BLEDevice bleDevice = bleDeviceOptional.get();
            String description = "Try to connect: " + bleDevice.device.getAddress() + " retry: " + bleDevice.retryCounter;
            AviOnLogger.d(TAG, description);
            // On success the connection check starts and connectedStopwatch restarts, to time how
            // long connecting takes.
            if (getMeshGateway().initialize(bleDevice.device)) {
                checkConnection();
                eventManager.post(new UpdateMeshInfoEvent(description));
                connectedStopwatch.reset();
                connectedStopwatch.start();
            } else {
                connectWithDelay();
            }
        } else {
            AviOnLogger.i(TAG, "No bridge available");
            bleIssuesSolver.fixCSRConnectionBug();
            connectWithDelay();
        }
    }

    /**
     * Each call schedules one connect to run 1000 ms later on a background thread.
     */
    @Background(delay = CONNECTION_DELAY)
    protected void connectWithDelay() {
        AviOnLogger.d(TAG, "connectWithDelay()");
        connect();
    }

    @Override
    @Background(serial = "BLE_CONNECTION")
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
            // A veto from isAbleToConnect or OTA mode ends the attempt with no retry scheduled.
            if (!isAbleToConnect() || aviOnApplication.isInOTAUMode()) {
                return;
            }
            initializeConnection();
        } else {
            // Nothing is scheduled here; connect runs again only when something calls it.
            AviOnLogger.d(TAG, "No available devices");
        }
    }
}
