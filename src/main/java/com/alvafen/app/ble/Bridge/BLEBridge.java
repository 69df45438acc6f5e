/*
 * Keeps the connection to the mesh bridge in one shared ConnectionState and drives it from
 * scanning, gateway callbacks and adapter broadcasts. Scan results arrive from BLEApiResolver
 * through bleAviOnCallback, are validated by the gateway, stored in the device selector, and
 * trigger connect when no attempt is running. The gateway reports progress through the listener
 * methods, each of which goes through changeConnectionState, which broadcasts the state, updates
 * the selector and syncs the network once connected. A handler-based timeout cancels attempts
 * stuck in CONNECTING, and the adapter receiver restarts scanning on STATE_ON or tears down on
 * STATE_OFF. Subclasses supply connect, startScan and stopScan.
 */
package com.alvafen.app.ble.Bridge;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.BLEAviOnCallback;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.GatewayConnectionStateListener;
import com.alvafen.app.ble.gateway.BlueetoothLeServiceGatewayFactory;
import com.alvafen.app.ble.response.dimming.BLEPushMessageResponseListener;
import com.alvafen.app.common.ThrottledCommand;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.BluetoothManagerEvent;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.domain.User;
import com.alvafen.event.EventManager;
import com.alvafen.persistence.UserManager;
import com.alvafen.radar.ConnectionRadarEvent;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.util.PermissionsHelper;
import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * Abstract in charge of deal with the different platform api or version of api platform specific
 *
 * It's needed to have one BLEBridge implementation per platform or version of platform to run the app in all supported platforms
 */
@EBean
public abstract class BLEBridge implements GatewayConnectionStateListener {

    private static final String TAG = "BLEBridge";

    /**
     * Milliseconds, the unit Handler.postDelayed expects: 20 * 1000 = 20000 ms.
     */
    protected static final int CONNECTION_TIMEOUT = 20 * 1000;

    @RootContext
    protected Context context;

    @App
    protected AviOnApplication aviOnApplication;

    @Bean
    protected BLEApiResolver bleApiResolver;

    @Bean
    protected AviOnSession session;

    @Bean
    protected BLEIssuesSolver bleIssuesSolver;

    @Bean
    protected PermissionsHelper permissionsHelper;

    @Bean
    protected TrackEventExecutor trackEventExecutor;

    @Bean
    protected BLEPushMessageResponseListener pushMessageResponseListener;

    @Bean
    protected BluetoothLeDeviceSelector deviceSelector;

    /**
     * Event manager to manage and maintain publish and subscribers
     */
    protected final EventManager eventManager = new EventManager();

    private BluetoothLeServiceGateway mMeshGateway;
    private BluetoothManager mBluetoothManager;

    protected BluetoothAdapter mBluetoothAdapter;
    protected String lastConnectedDevice;
    protected boolean isScanning = false;

    /**
     * Connection state of the bridge
     */
    private ConnectionState mConnectionState = ConnectionState.DISCONNECTED;

    /**
     * Zero until initializeConfiguration runs; checkConnection posts with this delay, so it must
     * be set first or the timeout fires at once.
     */
    private int mConnectionTimeout;

    /**
     * Actual elapsed time in the scanning process
     */
    protected Stopwatch scanStopwatch = Stopwatch.createUnstarted();

    /**
     * Connecting elapsed time
     */
    protected Stopwatch connectedStopwatch = Stopwatch.createUnstarted();

    /**
     * True while a timeout runnable is pending; it keeps checkConnection from scheduling a second
     * one.
     */
    private boolean isCheckingConnection = false;
    /**
     * Handler() binds to the looper of the thread constructing the bridge, so that thread needs a
     * looper and the timeout runs on it.
     */
    private final Handler mConnectionTimeoutHandler = new Handler();
    private final Runnable mConnectionTimeoutRunnable = new Runnable() {
        @Override
        public void run() {

            AviOnLogger.i(TAG, "Connection timeout has expired");
            // Only an attempt still CONNECTING when the delay ends counts as a timeout and is
            // cancelled and recorded. connect() runs afterwards in every case, so each expiry
            // starts another attempt.
            if (isBridgeConnecting()) {
                bleIssuesSolver.fixCSRConnectionBug();
                changeConnectionState(ConnectionState.CANCELLED);
                trackEventExecutor.getConnectionInfo().setResult(ConnectionRadarEvent.RESULT_TIMEOUT);
            }

            isCheckingConnection = false;
            connect();
        }
    };

    protected BLEAviOnCallback bleAviOnCallback = new BLEAviOnCallback() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Dereferences mMeshGateway, so afterInject must have created it before scanning
            // begins. Every valid device is offered to the selector, but connect is called only
            // when the state is neither CONNECTING nor CONNECTED.
            if (mMeshGateway.isValid(device, rssi, scanRecord)) {
                deviceSelector.addDevice(device, rssi);

                if(!isBridgeConnecting() && !isBridgeConnected()) {
                    connect();
                }
            }
        }
    };

    /**
     * Broadcast receiver to be notified when the bluetooth adapter state change
     */
    private BroadcastReceiver mOnBluetoothConnectionStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.ERROR);
            AviOnLogger.d(TAG, "BLE state: " + state);
            // On STATE_ON the enable event is always posted; the adapter refresh, selector reset
            // and new scan are skipped in OTAU mode.
            if(state == BluetoothAdapter.STATE_ON){
                eventManager.post(BluetoothManagerEvent.enable());

                // Identify system running on OTAU mode is running
                if (!AviOnApplication.getInstance().isInOTAUMode()) {
                    updateBluetoothAdapter();
                    deviceSelector.reset();
                    startScan();
                }
            }
            // On STATE_OFF nothing happens while the app is in the background; otherwise the
            // teardown is handed to bleOFFAlertCommand instead of running inline.
            if(state == BluetoothAdapter.STATE_OFF){
                if(!AviOnApplication.getInstance().isOnBackground()) {
                    bleOFFAlertCommand.post(new Runnable() {
                        @Override
                        public void run() {
                            eventManager.post(BluetoothManagerEvent.disable());
                            // Scanning stops and the pending timeout is removed before disconnect,
                            // so no expiring timer calls connect during teardown.
                            stopScan();
                            cancelConnectionTimeOut();
                            disconnect();
                        }
                    });
                }
            }
        }
    };

    /**
     * Declared after the receiver but read only from onReceive, which cannot run before
     * construction has finished.
     */
    private ThrottledCommand bleOFFAlertCommand = ThrottledCommand.create(300L);

    /**
     * Worked example: an authenticated user with a stored timeout of 15000 gets 15000; a stored 0
     * or negative value is replaced by 20000 and the user is saved; without authentication the
     * timeout stays 20000.
     */
    public void initializeConfiguration() {
        mConnectionTimeout = CONNECTION_TIMEOUT;
        User.getInstance();
        if (User.isAuthenticated()) {
            int timeout = User.getInstance().getCredentials().getConnectionTimeout();
            if (timeout > 0) {
                mConnectionTimeout = timeout;
            } else {
                User.getInstance().getCredentials().setConnectionTimeout(CONNECTION_TIMEOUT);
                UserManager.saveCurrentUser();
            }
        }
    }


    /**
     * Caches the manager but re-reads the adapter each time, then reruns the resolver's setup so
     * its scanning mode is rebuilt against the current adapter.
     */
    public void updateBluetoothAdapter() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        bleApiResolver.init();
    }
    /**
     * Connects to the avion mesh bridge.
     */
    public abstract void connect();

    /**
     * Disconnect from the avion mesh bridge
     */
    @Background
    public void disconnect() {
        AviOnLogger.i(TAG, "disconnect");
        // Only a connecting or connected bridge is unloaded; in any other state the call only
        // logs.
        if (isBridgeConnecting() || isBridgeConnected()) {
            getMeshGateway().unload();
            eventManager.post(ConnectionEvent.disconnected());
        }
    }

    /**
     * Start the Scan process
     * required because we need to handle different api version
     */
    public abstract void startScan();

    /**
     * Stop the Scan process
     * required because we need to handle different api version
     */
    public abstract void stopScan();

    public BluetoothLeServiceGateway getMeshGateway() {
        return mMeshGateway;
    }

    public Boolean isAbleToConnect() {
        return getConnectionState().isAbleToConnect();
    }

    public Boolean isBridgeConnected() {
        return getConnectionState().isConnected();
    }

    protected Boolean isBridgeConnecting() {
        return getConnectionState().equals(ConnectionState.CONNECTING);
    }

    /**
     * The serial background queue applies state changes one at a time in the order they were
     * requested. Receivers get the new state from the ON_CONNECTION_STATE_CHANGED broadcast under
     * the key CONNECTION_STATE.
     */
    @Background(serial = "changeConnectionState")
    protected void changeConnectionState(final ConnectionState connectionState) {
        AviOnLogger.d(TAG, "Change state from " + mConnectionState + " to " + connectionState);
        mConnectionState = connectionState;

        Bundle bundle = new Bundle();
        bundle.putSerializable("CONNECTION_STATE", mConnectionState);
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.send(bundle);

        deviceSelector.changeBridgeState(connectionState);

        // isBridgeConnected reads the value just stored, so a network sync follows only a change
        // to CONNECTED in an authenticated session.
        if (session.isAuthenticated() && isBridgeConnected()) {
            getMeshGateway().syncNetwork();
        }
    }

    /**
     * Also clears isCheckingConnection, so the next checkConnection schedules a fresh timer;
     * removing a runnable that is not pending has no effect.
     */
    protected void cancelConnectionTimeOut() {
        AviOnLogger.i(TAG, "Cancelled previous connection timeout");
        isCheckingConnection = false;
        mConnectionTimeoutHandler.removeCallbacks(mConnectionTimeoutRunnable);
    }

    /**
     * Schedule a timeout to check if connection is established
     */
    protected void checkConnection() {
        // A pending timer is never pushed back: with a 20000 ms timeout, calls at 0 s and at 5 s
        // yield a single expiry at 20 s.
        if (!isCheckingConnection) {
            cancelConnectionTimeOut();
            AviOnLogger.i(TAG, "Scheduled connection timeout");
            mConnectionTimeoutHandler.postDelayed(mConnectionTimeoutRunnable, mConnectionTimeout);
            isCheckingConnection = true;
        }
    }

    /**
     * Runs once injection is complete. The gateway is created only if absent, with this bridge as
     * its connection state listener, and the resolver receives bleAviOnCallback so that scan
     * results reach this class.
     */
    @AfterInject
    protected void afterInject() {
        if (getMeshGateway() == null) {
            mMeshGateway = BlueetoothLeServiceGatewayFactory.create(context, this);
        }

        updateBluetoothAdapter();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(mOnBluetoothConnectionStateChangeReceiver, filter);
        bleApiResolver.setBleAviOnCallback(bleAviOnCallback);
    }

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    public String getLastConnectedDevice() {
        return lastConnectedDevice;
    }

    @Override
    public void onConnecting() {
        changeConnectionState(ConnectionState.CONNECTING);
        eventManager.post(ConnectionEvent.connecting());
    }

    @Override
    @Background
    public void onConnected() {
        // If the selector has no bridge, lastConnectedDevice keeps its earlier address.
        BluetoothDevice device = deviceSelector.getBridge();
        if (device != null) {
            lastConnectedDevice = device.getAddress();
        }
        // Queued after the address is read: the CONNECTED change resets the selector.
        changeConnectionState(ConnectionState.CONNECTED);
    }

    @Override
    public void onDisconnecting() {
        changeConnectionState(ConnectionState.DISCONNECTING);
    }

    @Override
    public void onDisconnected() {
        // The state is read before DISCONNECTED is requested, so a drop from CONNECTING or
        // CONNECTED is recorded as a failed connection; the event is posted only for an
        // authenticated session in the foreground.
        if (session.isAuthenticated() && !aviOnApplication.isOnBackground()) {
            if (isBridgeConnecting() || isBridgeConnected()) {
                trackEventExecutor.getConnectionInfo().setResult(ConnectionRadarEvent.RESULT_FAIL);
                AviOnLogger.d(TAG, "Connection failed");
            }
            eventManager.post(ConnectionEvent.disconnected());
        }
        changeConnectionState(ConnectionState.DISCONNECTED);
        cancelConnectionTimeOut();

        // Scanning restarts automatically, except in the background or in OTAU mode.
        if (!aviOnApplication.isOnBackground() && !aviOnApplication.isInOTAUMode()) {
            startScan();
        }
    }

    /**
     * The gateway's listening mode and the push-message listener are switched on or off together.
     */
    protected void listen(boolean isListening) {
        getMeshGateway().listen(isListening);
        if (isListening) {
            pushMessageResponseListener.start();
        } else {
            pushMessageResponseListener.stop();
        }
    }

    protected void sendConnectionEventAndStopStopWatch() {
        try {
            // Guava's Stopwatch.stop throws IllegalStateException if the watch is not running; the
            // catch only logs it, and the finally block still posts the connected event.
            connectedStopwatch.stop();
            AviOnLogger.i(TAG, "Connected :) on " + connectedStopwatch.elapsed(TimeUnit.MILLISECONDS) + "(ms)");
            trackEventExecutor.getConnectionInfo().setAvionTime(connectedStopwatch.elapsed(TimeUnit.MILLISECONDS));
            trackEventExecutor.getConnectionInfo().setResult(ConnectionRadarEvent.RESULT_SUCCESS);
        } catch (Exception e) {
            AviOnLogger.e(TAG, "connectedStopwatch error " + e.toString());
        } finally {
            eventManager.post(ConnectionEvent.connected());
        }
    }

    public enum ConnectionState {
        DISCONNECTING, DISCONNECTED, CONNECTING, CONNECTED, CANCELLED;

        public boolean isConnecting() {
            return equals(CONNECTING);
        }

        public boolean isConnected() {
            return equals(CONNECTED);
        }

        public boolean isDisconnected() {
            return equals(DISCONNECTED);
        }

        public boolean isCancelled() {
            return equals(CANCELLED);
        }

        /**
         * True for CANCELLED, DISCONNECTED and DISCONNECTING and false for CONNECTING and
         * CONNECTED, the same split bleAviOnCallback applies before calling connect.
         */
        public boolean isAbleToConnect() {
            return equals(CANCELLED) || equals(DISCONNECTED) || equals(DISCONNECTING);
        }
    }
}
