/*
 * Implements the app's Bluetooth LE gateway on top of an in-process MeshService. It binds the
 * service when injected, accepts scan results by parsing advertising data, and drives connect and
 * disconnect. Each high-level request (lighting, schedules, scenes, groups, sensors, Wi-Fi setup)
 * becomes a verb/noun byte command sent through CSRMessageManager. Messages from the service
 * arrive on CSRMeshHandler. It updates the connection listener and timing data, and turns
 * discoveries, claims and incoming data into BluetoothLeServiceAction broadcasts or
 * message-manager calls. Multi-step writes are chained through MessageResponseCallback, so each
 * acknowledgement starts the next command and a batch over several devices or records ends with
 * one final callback. Connection, scan and claim calls use the bound service directly; the service
 * reference and the bound flag are set only by the ServiceConnection.
 */
package com.alvafen.app.ble.gateway.csr;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.ble.Bridge.BLEIssuesSolver;
import com.alvafen.app.ble.GatewayConnectionStateListener;
import com.alvafen.app.ble.gateway.csr.command.CSRMessageManager;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.gateway.csr.command.FanMode;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.ScheduleFlags;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.ble.response.ReadSceneMessageResponse;
import com.alvafen.app.ble.response.ReadScheduleMessageResponse;
import com.alvafen.app.ble.response.ReadTableMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;
import com.alvafen.app.ble.response.SensorMessageResponse;
import com.alvafen.app.common.BufferManager;
import com.alvafen.app.common.ThreadHelper;
import com.alvafen.app.common.ThrottledCommand;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.MeshOperationProgressEvent;
import com.alvafen.bus.UpdateMeshInfoEvent;
import com.alvafen.domain.ControlledItem;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;
import com.alvafen.domain.Device;
import com.alvafen.domain.Entity;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.Transition;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.domain.operation.DimmingOperation;
import com.alvafen.domain.operation.Operation;
import com.alvafen.domain.operation.PowerOperation;
import com.alvafen.domain.schedule.Day;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.SunsetSunriseType;
import com.alvafen.event.EventManager;
import com.alvafen.radar.ConnectionRadarEvent;
import com.alvafen.radar.TrackEventExecutor;
import com.alvafen.util.ColorsUtils;
import com.alvafen.util.DataUtils;
import com.alvafen.util.DateUtils;
import com.alvafen.util.ThreadUtils;
import com.calterex.csrmesh2.CommandSender;
import com.calterex.csrmesh2.LeScanCallback;
import com.calterex.csrmesh2.MeshService;
import com.google.common.primitives.Bytes;
import com.google.common.primitives.Shorts;
import com.google.common.base.Optional;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class CSRMeshServiceGateway implements BluetoothLeServiceGateway {

    private static final String TAG = "CSRMeshServiceGateway";

    /**
     * Order numbers for the record-building sendSchedule and sendScene overloads. They choose
     * which record of a multi-record schedule or scene entry is built and sent.
     */
    private static final int FIRST_MSG = 1;
    private static final int SECOND_MSG = 2;
    private static final int THIRD_MSG = 3;

    /**
     * Byte positions used by getVendor and getProductID when they read the two 64-bit halves of a
     * discovered device UUID as big-endian byte arrays.
     */
    private static final int INDEX_UUID_VENDOR = 0;
    private static final int INDEX_UUID_VENDOR_OFFSET = 2;
    private static final int INDEX_UUID_PRODUCT = 6;
    /**
     * Advertising segment type bytes that isAvionDevice inspects; segments of any other type are
     * stepped over without being read.
     */
    private static final byte UUID_TYPE = (byte) 0x03;
    private static final byte MANUFACTURER_ID_TYPE = (byte) 0xFF;
    /**
     * Exact data payloads that a matching advertisement must carry in its UUID_TYPE segment and
     * its MANUFACTURER_ID_TYPE segment.
     */
    private static final byte[] CSR_UUID = new byte[]{(byte) 0xF1, (byte) 0xFE};
    private static final byte[] AVION_UUID = new byte[]{(byte) 0x01, (byte) 0xC9};
    /**
     * Written by disassociate in place of the two-byte item id for controllers that are not scene
     * controllers.
     */
    private static final byte[] NULL_DEVICE_ID = new byte[]{(byte) 0xFF, (byte) 0xFF};
    /**
     * Pause between the acknowledgement of a schedule-table truncation and the first schedule
     * write sent afterwards to the same device.
     */
    private static final int OPERATION_DELAY_TIME_MILLIS = 500;

    public static final int DEVICE_ADDR_BASE = 32768;
    public static final int NETWORK_ID = 0;

    /**
     * SYNC_SLEEP_TIME is the pause after each SYNC send in sync. TIME_BETWEEN_SYNC_COMMANDS
     * separates the date and time writes and precedes the sun configuration in syncNetwork.
     * DATASTREAM_CHUNK_TIMEOUT goes to the service's setTimeout once bound.
     */
    private final int SYNC_SLEEP_TIME = 400;
    private final int TIME_BETWEEN_SYNC_COMMANDS = 3200;
    private final int DATASTREAM_CHUNK_TIMEOUT = 5000;

    /**
     * Every command of this class is eventually passed to this manager's send methods. The handler
     * also feeds received block data and stream chunks back into it.
     */
    @Bean
    protected CSRMessageManager messageManager;
    @Bean
    protected AviOnSession session;

    @Bean
    protected BLEIssuesSolver bleIssuesSolver;

    @Bean
    protected TrackEventExecutor trackEventExecutor;

    @Bean
    protected PermissionsManager permissionsManager;

    /**
     * Local event bus instance that posts UpdateMeshInfoEvent on disconnect and
     * MeshOperationProgressEvent during group and scene deletions.
     */
    private final EventManager eventManager = new EventManager();

    /**
     * Bookkeeping for insertSchedule, recreated at the start of each call. truncatedDevices holds
     * items whose table was already cleared; timeUpdatedDevices holds items the v2 path has
     * already seen. A device that belongs to several schedules is therefore truncated at most once
     * per call.
     */
    private Set<OperableItem> truncatedDevices;
    private Set<OperableItem> timeUpdatedDevices;

    public CSRMessageManager getMessageManager() {
        return messageManager;
    }

    public AviOnSession getSession() {
        return session;
    }

    /**
     * Built in a field initializer with the no-argument Handler constructor, so messages are
     * delivered on the Looper of the thread that constructs this bean. The mesh service receives
     * it in onServiceConnected.
     */
    private final CSRMeshHandler csrMeshHandler = new CSRMeshHandler();

    /*
    This message handler is going to be responsible to handle messages from CSRMesh Service
     */
    private final class CSRMeshHandler extends Handler {

        /**
         * Dispatches on the service's message code. Codes without a case are only logged. Several
         * branches use the device and listener fields, so they assume initialize and
         * setGatewayConnectionStateListener ran earlier.
         */
        @Override
        public void handleMessage(Message msg) {

            AviOnLogger.i(TAG, "CSRMeshHandler message " + msg.what);

            switch (msg.what) {

                case 201: // expected message timeout
                    AviOnLogger.i(TAG, "Timeout");

                    // A timeout is surfaced only as an ON_TIMEOUT broadcast. The time spent since
                    // initialize is still stored for connection tracking before the stopwatch is
                    // cleared.
                    handleTimeout(msg.getData().getInt("EXPECTEDMESSAGE"), msg.getData());

                    AviOnLogger.i(TAG, "CSR timeout took " + connectionStopwatch.elapsed(TimeUnit.MILLISECONDS) + "");

                    trackEventExecutor.getConnectionInfo().setCsrTime(connectionStopwatch.elapsed(TimeUnit.MILLISECONDS));
                    connectionStopwatch.reset();
                    break;

                case 5: // connect timeout
                    AviOnLogger.i(TAG, "Connect timeout");

                    // A connect timeout only notifies the listener. No unload is issued here,
                    // unlike the connection-lost case.
                    listener.onDisconnected();
                    break;

                case 226: // packet not sent
                    AviOnLogger.d(TAG, "MESSAGE_PACKET_NOT_SENT " + msg.getData());

                    // The solver is called with null here, while the connection-lost branch passes
                    // the bridge address taken from the message.
                    bleIssuesSolver.fixCSRDisconnect(null);
                    break;

                case 1: // connected

                    // A connection that completes after logout, or while the app is in the
                    // background, is not kept. The attempt is tagged as a background result and
                    // the service is stopped through unload.
                    if (session.isAuthenticated() && AviOnApplication.getInstance().isOnForeground()) {
                        AviOnLogger.i(TAG, "Connected to " + device.getAddress());

                        String address = (String) msg.getData().get("DEVICEADDRESS");
                        bleIssuesSolver.setCSRBridge(address);

                        // The network key is set from the current location's passphrase before the
                        // listener is told the bridge is connected.
                        csrService.setNetworkKey(getNetworkPassword());

                        listener.onConnected();

                        // Time from initialize until this message is logged and stored. Guava's
                        // reset zeroes and stops the stopwatch, so it stays idle until the next
                        // initialize starts it.
                        AviOnLogger.i(TAG, "CSR connection took " + connectionStopwatch.elapsed(TimeUnit.MILLISECONDS) + "");
                        trackEventExecutor.getConnectionInfo().setCsrTime(connectionStopwatch.elapsed(TimeUnit.MILLISECONDS));
                        connectionStopwatch.reset();
                    } else {
                        AviOnLogger.i(TAG, "Connected to " + device.getAddress() + " but not logged in anymore or was in background at that moment");
                        trackEventExecutor.getConnectionInfo().setResult(ConnectionRadarEvent.RESULT_BACKGROUND);
                        unload();
                    }
                    break;

                case 2: // connection lost
                    AviOnLogger.i(TAG, "Bridge got disconnected: " + device.getAddress());

                    // On a lost bridge, the remembered bridge is cleared, the lost address goes to
                    // the solver, and the service is stopped through unload.
                    bleIssuesSolver.setCSRBridge(null);
                    String address = (String) msg.getData().get("DEVICEADDRESS");
                    bleIssuesSolver.fixCSRDisconnect(address);
                    unload();
                    break;

                case 3: // disconnected
                    // The notice is skipped when the BLE service already reports DISCONNECTED. A
                    // repeated disconnect report then reaches neither the listener nor the event
                    // bus a second time.
                    if (AviOnApplication.getInstance().getBLEService().getConnectionState().equals(BLEBridge.ConnectionState.DISCONNECTED)) {
                        break;
                    }

                    AviOnLogger.i(TAG, "Disconnected from " + device.getAddress());

                    listener.onDisconnected();
                    eventManager.post(new UpdateMeshInfoEvent("Bridge got disconnected: " + device.getAddress()));

                    // The elapsed time is stored, but unlike the connected and timeout branches
                    // the stopwatch is not reset here.
                    trackEventExecutor.getConnectionInfo().setCsrTime(connectionStopwatch.elapsed(TimeUnit.MILLISECONDS));
                    break;

                case 101: // device discovered

                    // A discovery is described entirely from the device UUID: its string form
                    // doubles as the name, and vendor, product id and MAC address are all derived
                    // from it.
                    ParcelUuid deviceUuid = msg.getData().getParcelable("UUID");

                    AviOnLogger.i(TAG, "Device found with ID: " + deviceUuid.getUuid());

                    final Bundle bundle = new Bundle();

                    bundle.putParcelable("DEVICE_UUID", deviceUuid);
                    bundle.putString("DEVICE_NAME", deviceUuid.toString());

                    // Vendor comes from the low 64 bits of the UUID and the product id from the
                    // high 64 bits; see getVendor and getProductID.
                    bundle.putInt("VENDOR", getVendor(deviceUuid.getUuid()));
                    bundle.putInt("PRODUCT_ID", getProductID(deviceUuid.getUuid()));

                    // When the UUID does not yield a valid MAC address, the error is logged and no
                    // ON_DEVICE_DISCOVERED broadcast is sent for that device.
                    try {
                        bundle.putString("MAC_ADDRESS", MACAddressSanitizer.sanitizeAddressFromUUID(deviceUuid.toString()));
                        BluetoothLeServiceAction.ON_DEVICE_DISCOVERED.send(bundle);
                    } catch (InvalidMACAddressException e) {
                        Log.e(TAG, "InvalidMACAddressException: " + e.getMessage());
                    }

                    break;

                case 102: // device associated

                    int deviceId = msg.getData().getInt("DEVICEID");

                    AviOnLogger.i(TAG, "Device associated with ID: " + deviceId);
                    Bundle associatedBundle = new Bundle();
                    associatedBundle.putInt("DEVICE_ID", deviceId);
                    // The association result is broadcast with the new mesh device id under
                    // DEVICE_ID for listeners of ON_CLAIMED.
                    BluetoothLeServiceAction.ON_CLAIMED.send(associatedBundle);
                    break;

                case 208: // power state
                    AviOnLogger.i(TAG, "Power state");
                    BluetoothLeServiceAction.ON_POWER_STATE.send();
                    break;

                case 214: // block data received
                    int deviceId2 = msg.getData().getInt("DEVICEID");
                    byte[] data = msg.getData().getByteArray("DATA");
                    AviOnLogger.i(TAG, "MESSAGE_RECEIVE_BLOCK_DATA for device " + deviceId2 + " with data " + DataUtils.bytesToHex(data));
                    // Block data is parsed on a ThreadHelper worker instead of the handler thread.
                    // The captured locals are effectively final, which the anonymous Runnable
                    // needs.
                    ThreadHelper.execute(new Runnable() {
                        @Override
                        public void run() {
                            getMessageManager().processResponse(deviceId2, data);
                        }
                    });

                    break;

                case 213: // stream data received
                    int deviceId3 = msg.getData().getInt("DEVICEID");
                    int streamNumber = msg.getData().getInt("DATASQN");
                    byte[] data2 = msg.getData().getByteArray("DATA");

                    AviOnLogger.i(TAG, "MESSAGE_RECEIVE_STREAM_DATA deviceId " + deviceId3 + " streamNumber " + streamNumber + " data " + DataUtils.bytesToHex(data2));
                    // Stream chunks go to the message manager directly on the handler thread,
                    // tagged with their sequence number. The handler delivers them one at a time,
                    // so they are passed on in arrival order.
                    getMessageManager().receiveDataStream(deviceId3, streamNumber, data2);

                    break;

                case 215: // stream data end
                    int deviceId4 = msg.getData().getInt("DEVICEID");
                    int length = msg.getData().getInt("DATALENGTH");
                    AviOnLogger.i(TAG, "MESSAGE_RECEIVE_STREAM_DATA_END deviceId " + deviceId4 + " length " + length);
                    // The end message tells the manager that the stream for this device is
                    // complete; the reported length is only logged.
                    getMessageManager().dataStreamCompleted(deviceId4);
                    break;

            }
        }

        /**
         * Only the timeout broadcast is sent; the expected-message code and the bundle are not
         * read.
         */
        private void handleTimeout(int expectedMessage, Bundle data) {
            BluetoothLeServiceAction.ON_TIMEOUT.send();
        }

        /**
         * Supplies the network key for the connected branch: the current location's passphrase
         * when a session is authenticated.
         */
        private String getNetworkPassword() {
            return session.isAuthenticated() ? session.getCurrentLocation().getPassphrase() : "";
        }

    }

    /**
     * csrService stays null until onServiceConnected and is set back to null on service loss.
     * device is the bridge from the last initialize. listener must be set through
     * setGatewayConnectionStateListener before initialize, unload or any handler branch uses it.
     */
    private MeshService csrService;
    private BluetoothDevice device;
    private GatewayConnectionStateListener listener;
    /**
     * Light, power, dim and fan-speed writes are handed to this buffer, keyed by device id and
     * command type, instead of being sent directly.
     */
    private BufferManager bufferManager = new BufferManager();

    @RootContext
    protected Context context;

    /**
     * True only between onServiceConnected and onServiceDisconnected; isMeshAvailable needs this
     * flag and a non-null csrService.
     */
    private boolean bound = false;

    public CSRMeshServiceGateway() {
    }

    /**
     * Measures each connection attempt. initialize resets and starts it; the connected and timeout
     * branches read and reset it.
     */
    private Stopwatch connectionStopwatch = Stopwatch.createUnstarted();

    /**
     * Each scan result is forwarded to the mesh service with its raw advertising record and RSSI.
     * The callback is attached in onServiceConnected.
     */
    private LeScanCallback mScanCallBack = new LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice btDevice, int rssi, byte[] scanRecord) {
            super.onLeScan(btDevice, rssi, scanRecord);
            csrService.sendData(btDevice, scanRecord, rssi);
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Binded");
            // The service runs in the same process, so the binder is cast to
            // MeshService.LocalBinder to obtain the service instance directly.
            csrService = ((MeshService.LocalBinder) service).getService();

            // The handler and scan callback are attached before Bluetooth use and timeouts are
            // configured. The bound flag flips last, so isMeshAvailable reports ready only after
            // this setup has finished.
            csrService.setHandler(csrMeshHandler);
            csrService.setScanCallback(mScanCallBack);
            csrService.useBluetooth();
            csrService.configure(true, true);
            csrService.setTimeout((long) DATASTREAM_CHUNK_TIMEOUT);


            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "Unbinded");
            // After the service is lost, isMeshAvailable returns false and initialize, unload and
            // close do nothing. Nothing in this class rebinds.
            csrService = null;
            bound = false;
        }
    };

    /**
     * Binding starts as soon as injection completes. The connection arrives asynchronously, so
     * calls made right after creation can still see isMeshAvailable return false.
     */
    @AfterInject
    protected void afterInject() {
        initializeServices();
    }

    protected void initializeServices() {
        Intent i = new Intent(context, MeshService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running; the binding lasts
        // until close unbinds it.
        context.bindService(i, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void setGatewayConnectionStateListener(GatewayConnectionStateListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isValid(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        // Only devices reporting DEVICE_TYPE_LE pass, which rules out dual-mode devices. The
        // advertising record must also match in isAvionDevice.
        return bluetoothDevice.getType() == BluetoothDevice.DEVICE_TYPE_LE && isAvionDevice(scanRecord);
    }

    /**
     * Walks the advertising record as length-type-data segments; the length byte counts the type
     * byte plus the data. It accepts only after a UUID_TYPE segment equal to CSR_UUID and a
     * MANUFACTURER_ID_TYPE segment equal to AVION_UUID have both been found. The first mismatching
     * segment of either type rejects at once.
     */
    private Boolean isAvionDevice(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        boolean hasCSRUUID = false;
        boolean hasManufacturerID = false;
        int length = scanRecord.length;
        int index = 0;

        while (index < length) {
            // The length byte is read unsigned. A zero length, or a length running past the end of
            // the record, stops the walk, and the method then returns false.
            int segmentLength = scanRecord[index] & 0xff; // to unsigned byte
            if (segmentLength == 0 || length - index - 1 < segmentLength) {
                break; // stop iterating
            }

            byte segmentType = scanRecord[index + 1];

            if (segmentType != UUID_TYPE && segmentType != MANUFACTURER_ID_TYPE) {
                // ignore, continue to next segment
            } else {
                // Data spans index+2 up to index+1+segmentLength exclusive, which is
                // segmentLength-1 bytes. Example: length 3 at index 0 puts the type at 1, the data
                // at 2..3, and the next segment at 4.
                byte[] segment = Arrays.copyOfRange(scanRecord, index + 2, index + 1 + segmentLength);

                // Once a UUID segment has matched, later UUID segments fail both branch conditions
                // and are ignored; manufacturer segments behave the same way after their match.
                if (!hasCSRUUID && segmentType == UUID_TYPE) {
                    hasCSRUUID = Arrays.equals(segment, CSR_UUID);
                    if (!hasCSRUUID) {
                        return false;
                    }
                } else if (!hasManufacturerID && segmentType == MANUFACTURER_ID_TYPE) {
                    hasManufacturerID = Arrays.equals(segment, AVION_UUID);
                    if (!hasManufacturerID) {
                        return false;
                    }
                }

                // The walk returns true as soon as both required segments are seen, whatever the
                // order in which they appeared.
                if (hasCSRUUID && hasManufacturerID) {
                    return true; // early stop
                }
            }

            // Advances past the length byte plus segmentLength bytes; this also runs for segments
            // of other types.
            index += 1 + segmentLength; // skip to next segment
        }

        return false;
    }

    /**
     * Ready check used by initialize, unload and close. It logs when the service is not bound yet
     * or has been lost.
     */
    public boolean isMeshAvailable() {

        final boolean result = csrService != null && bound;

        if (!result) {
            AviOnLogger.i(TAG, "Gateway is not ready to use");
        }

        return result;
    }

    /**
     * @param uuid
     * @return vendor id
     */
    @Override
    public int getVendor(UUID uuid) {

        // The least significant 64 bits are written big-endian, and bytes 0 and 1 are read back as
        // a signed short. Example: bytes 0x12 0x34 give vendor 0x1234 = 4660; a first byte of 0x80
        // or more gives a negative vendor.
        byte[] uuidBytes = ByteBuffer.allocate(8).putLong(uuid.getLeastSignificantBits()).array();
        return ByteBuffer.wrap(ByteBuffer.allocate(2).put(uuidBytes, INDEX_UUID_VENDOR, INDEX_UUID_VENDOR_OFFSET).array()).getShort();
    }

    /**
     * @param uuid
     * @return product id
     */
    @Override
    public int getProductID(UUID uuid) {

        // Byte INDEX_UUID_PRODUCT of the big-endian most significant 64 bits. Java bytes are
        // signed, so raw values 0x80 to 0xFF come back as -128 to -1.
        byte[] uuidBytes = ByteBuffer.allocate(8).putLong(uuid.getMostSignificantBits()).array();
        return uuidBytes[INDEX_UUID_PRODUCT];
    }

    /**
     * Returns false and does nothing when the service is not ready. Otherwise the connect is
     * asynchronous, and its outcome arrives later through the handler's connected or
     * connect-timeout branch.
     */
    @Override
    public boolean initialize(BluetoothDevice device) {

        boolean result = isMeshAvailable();

        if (result) {
            listener.onConnecting();
            AviOnLogger.i(TAG, "Initializing bridge with " + device.getAddress());

            // Resetting before starting ensures the measured time covers only this attempt, even
            // if an earlier attempt left the stopwatch running.
            connectionStopwatch.reset();
            connectionStopwatch.start();

            // Remembered so that the handler can log the bridge address in its connected and
            // disconnected branches.
            this.device = device;

            csrService.connect(this.device);
        }

        return result;
    }

    @Override
    public void unload() {

        // The listener hears onDisconnecting before the service is stopped; nothing happens when
        // the service is not ready. The handler also calls this after a lost connection or an
        // unwanted connect.
        if (isMeshAvailable()) {
            AviOnLogger.i(TAG, "Disconnecting bridge");
            listener.onDisconnecting();
            csrService.stop();
        }
    }

    @Override
    public void close() {

        // Unbinds only while the service is ready; the binding made in initializeServices then
        // ends.
        if (isMeshAvailable()) {
            AviOnLogger.i(TAG, "Closing");
            context.unbindService(mServiceConnection);
        }
    }

    @Override
    public void listen(boolean enable) {

        // listen, discover and claim use csrService directly without the isMeshAvailable check, so
        // they must be called only after binding has completed.
        AviOnLogger.i(TAG, "Continuous scan: " + enable);
        csrService.setEnabled(enable);
    }

    @Override
    public void discover(boolean state) {
        AviOnLogger.i(TAG, "Discover devices: " + state);
        csrService.setDeviceDiscoveryEnabled(state);
    }

    @Override
    public void claim(int deviceId, UUID uuid) {

        AviOnLogger.i(TAG, "Claim device with deviceId: " + deviceId + " and uuid: " + uuid);

        // The transaction id is derived from the device UUID through MeshService.uuidToInt; the
        // request carries a zero OOB serial number and is not scheduled.
        int transactionId = MeshService.uuidToInt(uuid);
        long oobSerialNumber = 0L;
        boolean scheduled = false;

        csrService.sendRequest(transactionId, oobSerialNumber, scheduled, deviceId);

    }

    @Override
    public void white(final int deviceId, final int value) {

        // Sent through bufferManager under the WHITE type for this device rather than immediately.
        bufferManager.buffering(Integer.valueOf(deviceId), BluetoothLeService.CommandType.WHITE, new Runnable() {
            @Override
            public void run() {

                AviOnLogger.i(TAG, "White to device " + deviceId + ": " + value);

                // Payload: the WHITE mode byte, then the value as two big-endian bytes. Example:
                // value 300 becomes 0x01 0x2C; values outside the short range keep only their low
                // 16 bits.
                byte[] data = Bytes.concat(new byte[]{ColorMode.WHITE.getMode()}, Shorts.toByteArray((short) value));

                sendWriteCommand(deviceId, Noun.COLOR, data);
            }
        });
    }

    @Override
    public void rgb(final int deviceId, final int red, final int green, final int blue) {

        // Each channel is cast to a byte, so only its low 8 bits are sent; 255 goes out as 0xFF
        // and 256 as 0x00.
        bufferManager.buffering(Integer.valueOf(deviceId), BluetoothLeService.CommandType.RGB, new Runnable() {
            @Override
            public void run() {

                AviOnLogger.i(TAG, "RGB to device " + deviceId + ": " + red + "," + green + "," + blue);
                sendWriteCommand(deviceId, Noun.COLOR, ColorMode.RGB.getMode(), (byte) red, (byte) green, (byte) blue);
            }
        });

    }

    @Override
    public void rgbw(final int deviceId, final int red, final int green, final int blue, final int white) {

        // Same layout as rgb with a fourth white channel byte, buffered under the RGBW type.
        bufferManager.buffering(Integer.valueOf(deviceId), BluetoothLeService.CommandType.RGBW, new Runnable() {
            @Override
            public void run() {

                AviOnLogger.i(TAG, "RGBW to device " + deviceId + ": " + red + "," + green + "," + blue + "," + white);

                sendWriteCommand(deviceId, Noun.COLOR, ColorMode.RGBW.getMode(), (byte) red, (byte) green, (byte) blue, (byte) white);
            }
        });

    }

    @Override
    public void readDim(int deviceId, MessageResponseCallback callback) {

        AviOnLogger.i(TAG, "Read dim from device " + deviceId);
        // Acknowledged reads: the message manager passes the device's reply to the callback.
        sendACKCommand(deviceId, Verb.READ, Noun.DIMMING, callback);
    }

    @Override
    public void readColor(int deviceId, MessageResponseCallback callback) {

        AviOnLogger.i(TAG, "Read color from device " + deviceId);
        sendACKCommand(deviceId, Verb.READ, Noun.COLOR, callback);
    }

    @Override
    public void power(final int deviceId, final boolean value) {

        // Power is expressed as a dim level: on sends 0xFF and off sends 0. Because dim buffers
        // again under the DIM type, a power change passes through both the POWER and the DIM
        // buffers.
        bufferManager.buffering(Integer.valueOf(deviceId), BluetoothLeService.CommandType.POWER, new Runnable() {
            @Override
            public void run() {

                AviOnLogger.i(TAG, "Power device " + deviceId + ": " + value);
                dim(deviceId, value ? 0xff : 0);
            }
        });
    }

    @Override
    public void enableCandlelight(int deviceId, boolean enable, MessageResponseCallback callback) {
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, new byte[]{});
    }

    @Override
    public void dim(final int deviceId, final int value) {

        bufferManager.buffering(Integer.valueOf(deviceId), BluetoothLeService.CommandType.DIM, new Runnable() {
            @Override
            public void run() {

                AviOnLogger.i(TAG, "Dim device " + deviceId + ": " + value);
                int d = value;

                // A single dim byte; values above 255 keep only their low 8 bits, so 256 is sent
                // as 0.
                sendWriteCommand(deviceId, Noun.DIMMING, (byte) d);
            }
        });

    }

    @Override
    public void fanMode(final int deviceId, final int value) {

        AviOnLogger.i(TAG, deviceId + ": " + value);
        // Writes the FanMode config key followed by the mode value. Unlike fanSpeed, this bypasses
        // the buffer and asks for no acknowledgement.
        sendWriteCommand(deviceId, Noun.CONFIG, (byte) FanMode.getConfigKey(), (byte) value);
    }

    @Override
    public void fanSpeed(final int deviceId, final int value) {

        bufferManager.buffering(Integer.valueOf(deviceId), BluetoothLeService.CommandType.FANSPEED, new Runnable() {
            @Override
            public void run() {

                AviOnLogger.i(TAG, "Fan speed " + deviceId + ": " + value);
                // Fan speed uses the same DIMMING noun as lights, with the speed byte followed by
                // a constant 4.
                sendWriteCommand(deviceId, Noun.DIMMING, (byte) value, (byte) 4);
            }
        });
    }

    @Override
    public void setFadeTime(final int deviceId, int value) {

        AviOnLogger.i(TAG, "Set fade time to device " + deviceId + ": " + value);
        // The value is divided by 100 with integer truncation, so 1550 is sent as 15. Quotients
        // above 255 keep only their low 8 bits.
        sendWriteCommand(deviceId, Noun.FADE_TIME, (byte) (value / 100));
    }

    @Override
    public void readFadeTime(int deviceId, MessageResponseCallback callback) {

        AviOnLogger.i(TAG, "Read fade time from device " + deviceId);
        sendACKCommand(deviceId, Verb.READ, Noun.FADE_TIME, callback);
    }

    @Override
    public void ota(int deviceId) {

        AviOnLogger.i(TAG, "Enter OTA mode to device " + deviceId);
        // Sent without a callback, so no acknowledgement is awaited.
        sendCommand(deviceId, Verb.OTA, Noun.NONE);
    }

    @Override
    public void ping(int deviceId, MessageResponseCallback callback) {

        AviOnLogger.i(TAG, "Ping device " + deviceId);
        // The callback receives the device's reply, or whatever outcome the message manager
        // reports when none arrives.
        sendACKCommand(deviceId, Verb.PING, Noun.NONE, callback);
    }

    @Override
    public void readDate(int deviceId, MessageResponseCallback callback) {

        AviOnLogger.i(TAG, "Read date device " + deviceId);
        sendACKCommand(deviceId, Verb.READ, Noun.DATE, callback);
    }

    @Override
    public void readTime(int deviceId, MessageResponseCallback callback) {

        AviOnLogger.i(TAG, "Read time device " + deviceId);
        sendACKCommand(deviceId, Verb.READ, Noun.TIME, callback);
    }

    @Override
    public void setDate(final int deviceId, final Date date, final MessageResponseCallback callback) {

        AviOnLogger.i(TAG, "Set date " + date.toString() + " device " + deviceId);

        // The calendar comes from DateUtils, so the date fields follow its calendar settings
        // rather than a zone chosen here.
        final Calendar calendar = DateUtils.get().calendar(date);

        // Payload [year-2000, month, day]. Calendar.MONTH is zero-based, hence the +1 that sends
        // January as 1.
        final byte year = (byte) (calendar.get(Calendar.YEAR) - 2000);
        final byte month = (byte) (calendar.get(Calendar.MONTH) + 1);
        final byte day = (byte) calendar.get(Calendar.DAY_OF_MONTH);

        // With a callback, the time write is chained after the date acknowledgement and the caller
        // hears only setTime's result. With null, nothing is chained, which is why setNetworkTime
        // writes the time itself.
        MessageResponseCallback cb = callback == null ? null : new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse msg, MessageResponseCode code) {
                // The response and code of the date write are discarded; the time write runs
                // whatever the outcome.
                setTime(deviceId, date, callback);
            }
        };

        sendACKCommand(deviceId, Verb.WRITE, Noun.DATE, cb, new byte[]{year, month, day});
    }

    private void setTime(int deviceId, Date date, MessageResponseCallback callback) {

        AviOnLogger.i(TAG, "Set time " + date.toString() + " device " + deviceId);

        Calendar calendar = DateUtils.get().calendar(date);

        calendar.get(Calendar.DST_OFFSET);
        calendar.get(Calendar.ZONE_OFFSET);

        // Payload: hour of day (0–23), minute and second, followed by two zero bytes.
        byte hour = (byte) calendar.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) calendar.get(Calendar.MINUTE);
        byte second = (byte) calendar.get(Calendar.SECOND);

        sendACKCommand(deviceId, Verb.WRITE, Noun.TIME, callback, new byte[]{hour, minute, second, 0x00, 0x00});
    }

    @Override
    public void countdown(int deviceId, int hour, int minute, BluetoothLeService.CountdownAction action) {

        AviOnLogger.i(TAG, "Countdown " + deviceId + ": [" + hour + ", " + minute + ", " + action + "]");
        // Three unacknowledged bytes: hour, minute and the action's code.
        sendWriteCommand(deviceId, Noun.COUNTDOWN, (byte) hour, (byte) minute, action.getCode());
    }

    @Override
    @Deprecated
    public void getScheduleCount(int deviceId, MessageResponseCallback<CountMessageResponse> callback) {

        // Counts entries in the older SCHEDULE table used by v1 devices; countSchedules counts
        // SCHEDULE_2.
        sendACKCommand(deviceId, Verb.COUNT, Noun.SCHEDULE, callback);
    }

    @Override
    @Deprecated
    public void deleteSchedules(int deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        AviOnLogger.i(TAG, "Schedule: truncate table for device " + deviceId);
        sendACKCommand(deviceId, Verb.TRUNCATE, Noun.SCHEDULE, callback);
    }

    /**
     * Clears the SCHEDULE_2 table used by v2 devices, unlike deleteSchedules, which truncates the
     * v1 SCHEDULE table.
     */
    protected void deleteAllSchedules(int deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        AviOnLogger.i(TAG, "Schedule_2: truncate table for device " + deviceId);
        sendACKCommand(deviceId, Verb.TRUNCATE, Noun.SCHEDULE_2, callback);
    }

    // Sends the sync command three times, sleeping between each one
    private void sync(int deviceId) {
        // Blocks the calling thread for at least 3 × 400 ms = 1200 ms. The three SYNC sends are
        // unacknowledged.
        for (int msgIndex = 0; msgIndex < 3; msgIndex++) {
            AviOnLogger.i(TAG, "Sync: For device " + deviceId);
            sendCommand(deviceId, Verb.SYNC, Noun.NONE);
            sleep(SYNC_SLEEP_TIME);
        }
    }

    //This is an hotfix
    //This have to be always executed BEFORE add schedule in which sunrise/sunset  is ON
    void sunConfigurationHotFix(final int deviceId, final Schedule schedule, final MessageResponseCallback callback) {

        // Sequence: insert today's sun configuration, read the device time, set it one minute
        // ahead, sync, set it back to now, then report. Each step runs in the acknowledgement
        // callback of the step before, so the steps never overlap.
        AviOnLogger.i(TAG, "Schedule: Execute hotfix for device " + deviceId);

        //Step1 --> insert sun configuration of model for the month
        if (schedule == null || schedule.getLocation() == null || schedule.getLocation().getSunConfigurationForToday() == null) {
            // Reports FAIL at once, without sending anything, when the schedule, its location or
            // today's sun configuration is missing. The callback must not be null.
            callback.onMessageEnd(null, MessageResponseCode.FAIL);
        } else {
            SunConfiguration config = schedule.getLocation().getSunConfigurationForToday();
            // Calendar.MONTH is zero-based, so +1 gives 1 to 12. The month comes from
            // Calendar.getInstance rather than from DateUtils.
            int month = Calendar.getInstance().get(Calendar.MONTH) + 1;

            AviOnLogger.i(TAG, "Schedule: Insert sun configuration for month " + month);
            // Payload: month, sunrise hour and minute, sunset hour and minute. Each
            // Shorts.toByteArray(...)[1] takes the low byte of the big-endian pair, the same byte
            // as a plain cast; month 12 gives 0x0C. The insert's own result is not checked.
            sendACKCommand(deviceId, Verb.INSERT, Noun.SUNRISE_SUNSET, new MessageResponseCallback() {
                        @Override
                        public void onMessageEnd(MessageResponse msg, MessageResponseCode msgCode) {
                            //STEP2 --> read the time of the device
                            readTime(deviceId, new MessageResponseCallback() {

                                @Override
                                public void onMessageEnd(MessageResponse msg, MessageResponseCode msgCode) {

                                    ReadTimeMessageResponse message = (ReadTimeMessageResponse) msg;
                                    // When the time read fails, the phone's current time is used
                                    // as the base.
                                    Date deviceTime = MessageResponseCode.FAIL.equals(msgCode) ? DateUtils.get().now() : message.getTimeFromDevice();
                                    //STEP3 --> set time + 1 minute
                                    Calendar calendar = DateUtils.get().calendar(deviceTime);
                                    // One minute ahead of the device's time, for example 10:59:30
                                    // becomes 11:00:30.
                                    calendar.add(Calendar.MINUTE, 1);

                                    // The set-time result is not checked; sync and the reset to
                                    // the current time follow either way.
                                    setTime(deviceId, calendar.getTime(), new MessageResponseCallback() {
                                        @Override
                                        public void onMessageEnd(MessageResponse msg, MessageResponseCode msgCode) {
                                            //STEP4 --> call sync
                                            sync(deviceId);
                                            //STEP5 --> set time to now

                                            setTime(deviceId, DateUtils.get().now(), new MessageResponseCallback() {
                                                @Override
                                                public void onMessageEnd(MessageResponse msg, MessageResponseCode msgCode) {
                                                    // The caller receives the result of the final
                                                    // set-time write only.
                                                    callback.onMessageEnd(msg, msgCode);
                                                }
                                            });
                                        }
                                    });
                                }

                            });
                        }
                    }, Shorts.toByteArray((byte) month)[1],
                    Shorts.toByteArray((byte) config.getSunrise().getHour())[1],
                    Shorts.toByteArray((byte) config.getSunrise().getMinute())[1],
                    Shorts.toByteArray((byte) config.getSunset().getHour())[1],
                    Shorts.toByteArray((byte) config.getSunset().getMinute())[1]
            );
        }
    }

    /**
     * Legacy v1 add. Sun-based schedules first run sunConfigurationHotFix, and the insert then
     * proceeds whatever code the hotfix reported.
     */
    @Deprecated
    private void addSchedule(final int deviceId, final Schedule schedule, final ScheduleProcessCallback scheduleCallback) {

        // Adapts the acknowledgement to the ScheduleProcessCallback that processScheduleMembers
        // expects.
        final MessageResponseCallback callback = new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse msg, MessageResponseCode msgCode) {
                scheduleCallback.onUpdateCompleted(msg, msgCode);
            }
        };

        // A schedule tied to neither sunrise nor sunset goes straight to the two-record insert.
        if (!schedule.isSunrise() && !schedule.isSunset()) {
            insertScheduleLegacy(deviceId, schedule, callback);
        } else {
            sunConfigurationHotFix(deviceId, schedule, new MessageResponseCallback() {
                @Override
                public void onMessageEnd(MessageResponse msg, MessageResponseCode msgCode) {
                    insertScheduleLegacy(deviceId, schedule, callback);
                }
            });
        }

    }

    @Deprecated
    protected void deleteSchedule(final int deviceId, final Schedule schedule, final ScheduleProcessCallback scheduleCallback) {

        final MessageResponseCallback callback = new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse msg, MessageResponseCode msgCode) {
                scheduleCallback.onUpdateCompleted(msg, msgCode);
            }
        };

        // Deletion chooses between the plain and the hotfix path with the same rule as
        // addSchedule.
        if (!schedule.isSunrise() && !schedule.isSunset()) {
            removeScheduleLegacy(deviceId, schedule, callback);
        } else {
            sunConfigurationHotFix(deviceId, schedule, new MessageResponseCallback() {
                @Override
                public void onMessageEnd(MessageResponse msg, MessageResponseCode msgCode) {
                    removeScheduleLegacy(deviceId, schedule, callback);
                }
            });
        }
    }

    @Deprecated
    protected void removeScheduleLegacy(final int deviceId, final Schedule schedule, final MessageResponseCallback callback) {

        // Two v1 records per schedule: the on part is deleted first, and then the off part,
        // whatever the first result. The callback hears the off part's outcome.
        sendSchedule(deviceId, schedule, true, false, new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse msg, MessageResponseCode msgCode) {
                sendSchedule(deviceId, schedule, false, false, callback);
            }
        });
    }

    @Deprecated
    protected void insertScheduleLegacy(final int deviceId, final Schedule schedule, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        // Same two-record order for insertion: the on record first, then the off record after the
        // first acknowledgement.
        sendSchedule(deviceId, schedule, true, true, new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse msg, MessageResponseCode msgCode) {
                sendSchedule(deviceId, schedule, false, true, callback);
            }
        });
    }

    @Deprecated
    private void sendSchedule(int deviceId, Schedule schedule, boolean isOn, boolean isInsert, MessageResponseCallback callback) {

        // Builds one v1 record [day mask, hour, minute, flag code]; isOn selects the on or the off
        // half.
        byte days = (byte) calculateDays(schedule, isOn);
        ScheduleFlags flag;

        String operation = "Insert";
        Verb operationVerb = Verb.INSERT;

        byte timeHour = 0;
        byte timeMinute = 0;

        // On delete, nothing is sent if another valid schedule (different id) on the same device
        // has the same effective time and day mask for this half. Example: two schedules both
        // turning on at 07:00 on the same days leave the shared on record in place.
        boolean scheduleAlreadyExists = false;

        /**
         * On delete, nothing is sent when another valid schedule of the device
         * uses the same time and days
         * */
        if (!isInsert) {
            operationVerb = Verb.DELETE;
            operation = "DELETE";
            // The device is looked up in the current location. If it is not found, the sharing
            // check is skipped and the delete is sent.
            Optional<OperableItem> operableItem = getSession().getCurrentLocation().findOperableItem(deviceId);
            if (operableItem.isPresent()) {
                for (Schedule schedule1 : operableItem.get().getValidSchedules()) {
                    // The on half compares start times and on-day masks; the off half compares end
                    // times and the shifted off-day masks.
                    if (schedule1.getAviId() != schedule.getAviId() &&
                            (isOn ? schedule1.getEffectiveStartTime().equals(schedule.getEffectiveStartTime()) && days == (byte) calculateDays(schedule1, true)
                                    : schedule1.getEffectiveEndTime().equals(schedule.getEffectiveEndTime()) && days == (byte) calculateDays(schedule1, false))) {
                        scheduleAlreadyExists = true;
                        break;
                    }
                }
            }
        }
        if (!scheduleAlreadyExists) {
            if (isOn) {

                // Sunrise START is checked before sunset START. Sun-based flags leave the hour and
                // minute bytes at zero, and only the ON flag carries the fixed start time.
                if (SunsetSunriseType.START.equals(schedule.getSunrise())) {
                    flag = ScheduleFlags.SUNRISE_ON;
                } else if (SunsetSunriseType.START.equals(schedule.getSunset())) {
                    flag = ScheduleFlags.SUNSET_ON;
                } else {
                    flag = ScheduleFlags.ON;
                    timeHour = (byte) schedule.getEffectiveStartTime().getHour();
                    timeMinute = (byte) schedule.getEffectiveStartTime().getMinute();
                }

            } else {

                // The off half checks sunrise END, then sunset END, otherwise it uses the OFF flag
                // with the effective end time.
                if (SunsetSunriseType.END.equals(schedule.getSunrise())) {
                    flag = ScheduleFlags.SUNRISE_OFF;
                } else if (SunsetSunriseType.END.equals(schedule.getSunset())) {
                    flag = ScheduleFlags.SUNSET_OFF;
                } else {
                    flag = ScheduleFlags.OFF;
                    timeHour = (byte) schedule.getEffectiveEndTime().getHour();
                    timeMinute = (byte) schedule.getEffectiveEndTime().getMinute();
                }

            }

            AviOnLogger.i(TAG, "sendSchedule v1 " + operation + " Schedule: days:" + days + "" + timeHour + "" + timeMinute + " flags:" + flag + "" + deviceId);
            sendACKCommand(deviceId, operationVerb, Noun.SCHEDULE, callback, new byte[]{days, timeHour, timeMinute, flag.getCode()});
        } else {
            // Nothing is sent; the callback reports SUCCESS with a null message.
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }

    }

    @Override
    public void insertSunriseSunset(List<SunConfiguration> sunConfigurationList, int locationId) {
        // Each month's configuration is sent in list order, without waiting for any
        // acknowledgement; a null list sends nothing.
        if (sunConfigurationList != null) {
            for (SunConfiguration config : sunConfigurationList) {
                insertSunriseSunset(locationId, config);
            }
        }
    }

    @Override
    public void insertCurrentSunriseSunset(int locationId, SunConfiguration config) {
        // Inserts the configuration and then sends three SYNCs to the same id, blocking the caller
        // for at least 1200 ms.
        insertSunriseSunset(locationId, config);
        sync(locationId);
    }

    private void insertSunriseSunset(int locationId, SunConfiguration config) {

        AviOnLogger.i(TAG, "Insert sun configuration for month " + config.getMonth());
        // Sent as an acknowledged command, but the callback is empty, so the result is discarded.
        // The payload bytes are built as in sunConfigurationHotFix.
        sendACKCommand(locationId, Verb.INSERT, Noun.SUNRISE_SUNSET, new MessageResponseCallback() {
                    @Override
                    public void onMessageEnd(MessageResponse msg, MessageResponseCode msgCode) {
                    }
                }, Shorts.toByteArray((byte) config.getMonth())[1],
                Shorts.toByteArray((byte) config.getSunrise().getHour())[1],
                Shorts.toByteArray((byte) config.getSunrise().getMinute())[1],
                Shorts.toByteArray((byte) config.getSunset().getHour())[1],
                Shorts.toByteArray((byte) config.getSunset().getMinute())[1]
        );
    }

    /**
     * Builds a day bit mask in which a day with ordinal n sets bit n. Example: ordinal 2 gives
     * 0x04 for the on part.
     */
    private int calculateDays(Schedule schedule, boolean onTime) {

        int result = 0;

        for (Day day : schedule.getDays()) {
            int shift = day.ordinal();

            // the off part of a two days schedule falls on the following day
            if (!onTime && schedule.isTwoDaysSchedule()) {
                // Off part of a two-day schedule: each day moves to the next ordinal, and SATURDAY
                // wraps to bit 0. Ordinal 2 then gives 0x08, and SATURDAY gives 0x01.
                shift = Day.SATURDAY.equals(day) ? 0 : day.ordinal() + 1;
            }

            // Duplicate days in the list set the same bit, so they do not change the mask.
            result |= 1 << shift;
        }

        return result;
    }

    /**
     * Sends one of the three messages (order 1, 2 or 3) of a v2 schedule.
     * When update is set the existing entry is rewritten instead of inserted.
     * In the hour field, 32 marks a sunrise trigger and 64 a sunset trigger.
     */
    private void sendSchedule(final int deviceId, final Schedule schedule, int order, int scheduleId, final boolean update, MessageResponseCallback callback) {

        // The scheduleId argument and schedule.getAviId() are different values. The record ids
        // come from getAviId, while scheduleId only fills the days slot of an inserted order-2
        // record.
        AviOnLogger.d(TAG, "deviceId: " + deviceId + " scheduleId: " + schedule.getAviId() + " order: " + order);

        // The default flag 0xC1 reaches the device only in update mode, because insert payloads
        // carry no flag byte.
        byte flag = (byte) 0xC1;
        byte scheduleID = (byte) schedule.getAviId();
        byte days = 0;
        byte timeHour = 0;
        byte timeMinute = 0;
        byte dim = 0;

        // Order 1: the record id is the schedule id, followed by the on-day mask, the start hour
        // and minute, and a dim byte of 0xFF. A sun-based start replaces the time with hour 32 or
        // 64 and minute 0.
        if (order == 1) {
            days = (byte) calculateDays(schedule, true);
            timeHour = (byte) schedule.getEffectiveStartTime().getHour();
            timeMinute = (byte) schedule.getEffectiveStartTime().getMinute();
            dim = (byte) 0xFF;

            if (SunsetSunriseType.START.equals(schedule.getSunrise())) {
                timeHour = 32;
                timeMinute = 0;
            } else if (SunsetSunriseType.START.equals(schedule.getSunset())) {
                timeHour = 64;
                timeMinute = 0;
            }
        } else if (order == 2 && !update) {

            // Inserted order 2: the days slot holds the scheduleId argument when it is positive,
            // otherwise 64.
            if (scheduleId > 0) {
                days = (byte) scheduleId;
            } else {
                days = 64;
            }

            // Example: schedule 5 gives record id 37. readSchedule reads back the same id+32.
            scheduleID = (byte) (scheduleID + 32);
            // Off-day mask in the minute slot and end hour in the dim slot; a sun-based end puts
            // 32 or 64 in the dim slot.
            timeMinute = (byte) calculateDays(schedule, false);
            dim = (byte) schedule.getEffectiveEndTime().getHour();

            if (SunsetSunriseType.END.equals(schedule.getSunrise())) {
                dim = 32;
            } else if (SunsetSunriseType.END.equals(schedule.getSunset())) {
                dim = 64;
            }

        } else if (order == 3 || update) {

            // Reached for order 3, and for order 2 in update mode: the end minute, forced to 0
            // when the end follows sunrise or sunset.
            timeMinute = (byte) schedule.getEffectiveEndTime().getMinute();

            if (SunsetSunriseType.END.equals(schedule.getSunrise()) || SunsetSunriseType.END.equals(schedule.getSunset())) {
                timeMinute = 0;
            }

            // Update rewrites one record with flag 0xC7, the off-day mask, the end hour (or 32/64)
            // and the end minute. Update thus needs only two records: order 1 for the start and
            // order 2 for the end.
            if (update) {
                flag = (byte) 0xC7;
                days = (byte) calculateDays(schedule, false);
                timeHour = (byte) schedule.getEffectiveEndTime().getHour();
                if (SunsetSunriseType.END.equals(schedule.getSunrise())) {
                    timeHour = 32;
                } else if (SunsetSunriseType.END.equals(schedule.getSunset())) {
                    timeHour = 64;
                }
            } else {
                // Inserted order 3: record id+64, the end minute moved into the days slot, and 32
                // in the minute slot. Example: schedule 5 ending at 22:15 sends [69, 15, 0, 32,
                // 0].
                scheduleID = (byte) (scheduleID + 64);
                days = timeMinute;
                timeMinute = 32;
            }

        }

        // The update payload is id, flag, days, hour, minute with no dim. The insert payload is
        // id, days, hour, minute, dim.
        if (update) {
            sendACKCommand(deviceId, Verb.UPDATE, Noun.SCHEDULE_2, callback, scheduleID, flag, days, timeHour, timeMinute);
        } else {
            sendACKCommand(deviceId, Verb.INSERT, Noun.SCHEDULE_2, callback, scheduleID, days, timeHour, timeMinute, dim);
        }
    }

    // insert schedule
    @Override
    public void insertSchedule(Map<Schedule, List<OperableItem>> deviceSchedules, final MessageResponseCallback<AcknowledgeMessageResponse> callback, boolean truncate, final int scheduleId, final boolean defaultSchedule, final Schedule oldSchedule) {

        // Visits every (schedule, items) pair one item at a time; each item starts only after the
        // previous one has finished. After the last item the network time is set and then the
        // callback runs. defaultSchedule becomes the update flag of processScheduleMembers.
        AviOnLogger.i(TAG, "insert Schedule");

        if (!deviceSchedules.isEmpty()) {

            // Progress total: 3 steps per v2 item and 1 per v1 item. Example: schedule A with two
            // v2 items plus schedule B with one v1 item gives 3+3+1 = 7.
            int size = 0;

            /**
             * Sum of items for each schedule, using for v2 schedules three operations multiplier
             * */
            for (List<OperableItem> devices : deviceSchedules.values()) {
                for (OperableItem item : devices) {
                    size = item.usesSchedulesV2() ? size + 3 : size + 1;
                }
            }

            final MeshOperationProgressController progressController = new MeshOperationProgressController(size);

            // The key and value iterators of the same map advance in step, keeping each schedule
            // paired with its item list. The map must not change while the chain runs.
            final Iterator<Schedule> scheduleIterator = deviceSchedules.keySet().iterator();
            final Iterator<List<OperableItem>> operableItemIterator = deviceSchedules.values().iterator();
            Schedule sOn = scheduleIterator.next();

            // Cleared for each call, so a device truncated in an earlier insertSchedule can be
            // truncated again.
            truncatedDevices = Sets.newHashSet();
            timeUpdatedDevices = Sets.newHashSet();

            processScheduleMembers(scheduleIterator, sOn, operableItemIterator, operableItemIterator.next().iterator(), progressController, new MessageResponseCallback<AcknowledgeMessageResponse>() {

                @Override
                public void onMessageEnd(AcknowledgeMessageResponse msg, MessageResponseCode msgCode) {
                    // setNetworkTime sleeps about 3.2 s on the thread delivering this
                    // acknowledgement before the caller's callback runs.
                    setNetworkTime();
                    callback.onMessageEnd(msg, msgCode);
                }
            }, truncate, scheduleId, defaultSchedule, oldSchedule);

        } else {
            // An empty map sends nothing and reports SUCCESS with a null message.
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    private void processScheduleMembers(final Iterator<Schedule> scheduleIterator, final Schedule s,
                                        final Iterator<List<OperableItem>> operableItemIterator, final Iterator<OperableItem> operableItems,
                                        final MeshOperationProgressController progressController,
                                        final MessageResponseCallback<AcknowledgeMessageResponse> callback, boolean truncate, final int scheduleId, boolean update, Schedule oldSchedule) {

        // Continuation after each item: progress goes up by one, then the chain moves to the next
        // item of this schedule, then to the next schedule's list. The final callback gets only
        // the last item's message and code, so earlier failures are not combined.
        final ScheduleProcessCallback scheduleCallback = new ScheduleProcessCallback() {
            @Override
            public void onUpdateCompleted(AcknowledgeMessageResponse message, MessageResponseCode code) {

                progressController.incrementProgress();

                if (operableItems.hasNext()) {
                    processScheduleMembers(scheduleIterator, s, operableItemIterator, operableItems, progressController, callback, truncate, scheduleId, update, oldSchedule);
                } else if (scheduleIterator.hasNext()) {
                    processScheduleMembers(scheduleIterator, scheduleIterator.next(), operableItemIterator, operableItemIterator.next().iterator(), progressController, callback, truncate, scheduleId, update, oldSchedule);
                } else {
                    callback.onMessageEnd(message, code);
                }
            }
        };

        // The first call and every continuation consume one item here; an exhausted list goes
        // straight to the continuation with SUCCESS.
        if (operableItems.hasNext()) {

            final OperableItem item = operableItems.next();

            // Items that cannot hold schedules report FAIL with a null message, and the chain
            // continues with the next item.
            if (item.isScheduleable()) {

                if (item.usesSchedulesV2()) {

                    AviOnLogger.i(TAG, "sendSchedule V2 | Sch: " + s.getName() + "" + item.getName());

                    // Net effect: with truncate set and the device not yet truncated, the table is
                    // cleared, the code waits 500 ms, and then sends. Otherwise it sends at once.
                    // An item's first visit also records it in timeUpdatedDevices.
                    if ((truncate && !truncatedDevices.contains(item)) || !timeUpdatedDevices.contains(item)) {
                        if (!timeUpdatedDevices.contains(item)) {
                            if (truncate && !truncatedDevices.contains(item)) {
                                truncateSchedulesForDevice(progressController, scheduleId, update, scheduleCallback, s, item);
                            } else {
                                sendSchedule(s, item, progressController, scheduleId, update, scheduleCallback);
                            }
                            timeUpdatedDevices.add(item);
                        } else if (truncate && !truncatedDevices.contains(item)) {
                            truncateSchedulesForDevice(progressController, scheduleId, update, scheduleCallback, s, item);
                        }
                    } else {
                        sendSchedule(s, item, progressController, scheduleId, update, scheduleCallback);
                    }
                } else {

                    AviOnLogger.i(TAG, "addSchedule v1 | Sch: " + s.getName() + "" + item.getName());

                    // v1 path: the first visit with truncate clears the SCHEDULE table, then adds
                    // the schedule 500 ms after the acknowledgement.
                    if (truncate && !truncatedDevices.contains(item)) {

                        if (!truncatedDevices.contains(item)) {
                            deleteSchedules(item.getAviId(), new MessageResponseCallback<AcknowledgeMessageResponse>() {
                                @Override
                                public void onMessageEnd(final AcknowledgeMessageResponse msg, MessageResponseCode msgCode) {

                                    ThrottledCommand.create(OPERATION_DELAY_TIME_MILLIS).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            addSchedule(item.getAviId(), s, scheduleCallback);
                                        }
                                    });
                                }
                            });


                            // The device is marked as truncated right after the request is sent,
                            // before its acknowledgement arrives.
                            truncatedDevices.add(item);
                        }
                    } else {
                        // Without truncation, update mode deletes oldSchedule's records before
                        // adding the new ones, so oldSchedule must not be null when update is set.
                        if (!update) {
                            addSchedule(item.getAviId(), s, scheduleCallback);
                        } else {
                            deleteSchedule(item.getAviId(), oldSchedule, new ScheduleProcessCallback() {
                                @Override
                                public void onUpdateCompleted(AcknowledgeMessageResponse message, MessageResponseCode code) {
                                    addSchedule(item.getAviId(), s, scheduleCallback);
                                }
                            });
                        }
                    }
                }
            } else {
                scheduleCallback.onUpdateCompleted(null, MessageResponseCode.FAIL);
            }

        } else {
            // An empty item list counts as SUCCESS and moves the chain on.
            scheduleCallback.onUpdateCompleted(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Clears the device's SCHEDULE_2 table, then sends the records 500 ms after the
     * acknowledgement whatever its code. The device is marked as truncated before that
     * acknowledgement arrives.
     */
    private void truncateSchedulesForDevice(final MeshOperationProgressController progressController, final int scheduleId, final boolean update, final ScheduleProcessCallback scheduleCallback, final Schedule s, final OperableItem item) {
        deleteAllSchedules(item.getAviId(), new MessageResponseCallback<AcknowledgeMessageResponse>() {

            @Override
            public void onMessageEnd(AcknowledgeMessageResponse msg, MessageResponseCode msgCode) {

                ThrottledCommand.create(OPERATION_DELAY_TIME_MILLIS).post(new Runnable() {
                    @Override
                    public void run() {
                        sendSchedule(s, item, progressController, scheduleId, update, scheduleCallback);
                    }
                });

            }
        });
        truncatedDevices.add(item);
    }

    /**
     * Sends up to three records in sequence, continuing only on SUCCESS or RECEIVED. Progress
     * rises once after the first acknowledgement, once more on early failure or after the second,
     * and once in scheduleCallback. That makes 3 per item, matching insertSchedule's multiplier.
     */
    protected void sendSchedule(final Schedule s, final OperableItem item, final MeshOperationProgressController progressController, final int scheduleId, final boolean update, final ScheduleProcessCallback scheduleCallback) {

        sendSchedule(item.getAviId(), s, FIRST_MSG, scheduleId, update, new MessageResponseCallback<AcknowledgeMessageResponse>() {

            @Override
            public void onMessageEnd(final AcknowledgeMessageResponse msg, MessageResponseCode msgCode) {

                progressController.incrementProgress();

                // The extra increment stands in for the skipped second record, so a failing item
                // still accounts for its three progress steps.
                if (msgCode != MessageResponseCode.SUCCESS && msgCode != MessageResponseCode.RECEIVED) {
                    progressController.incrementProgress();

                    scheduleCallback.onUpdateCompleted(msg, msgCode);
                } else {
                    sendSchedule(item.getAviId(), s, SECOND_MSG, scheduleId, update, new MessageResponseCallback<AcknowledgeMessageResponse>() {

                        @Override
                        public void onMessageEnd(final AcknowledgeMessageResponse msg, MessageResponseCode msgCode) {

                            progressController.incrementProgress();

                            // The third record is sent only when inserting. In update mode the
                            // second acknowledgement ends the item, which matches the two-record
                            // update layout.
                            if (!update && (msgCode == MessageResponseCode.SUCCESS || msgCode == MessageResponseCode.RECEIVED)) {
                                sendSchedule(item.getAviId(), s, THIRD_MSG, scheduleId, update, new MessageResponseCallback<AcknowledgeMessageResponse>() {

                                    @Override
                                    public void onMessageEnd(final AcknowledgeMessageResponse msg, MessageResponseCode msgCode) {
                                        scheduleCallback.onUpdateCompleted(msg, msgCode);
                                    }
                                });
                            } else {
                                scheduleCallback.onUpdateCompleted(msg, msgCode);
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Removes the schedules one item at a time without progress events. v2 items get one DELETE by
     * schedule id; v1 items go through the two-record deleteSchedule.
     */
    private void processRemovedSchedules(final Iterator<Schedule> scheduleIterator, final Schedule schedule,
                                         final Iterator<List<OperableItem>> devicesIterator, final Iterator<OperableItem> devices,
                                         final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        if (devices.hasNext()) {
            OperableItem item = devices.next();

            // An item that cannot hold schedules ends the whole removal with FAIL, and later items
            // are not visited.
            if (item.isScheduleable()) {
                final ScheduleProcessCallback scheduleCallback = new ScheduleProcessCallback() {
                    @Override
                    public void onUpdateCompleted(AcknowledgeMessageResponse message, MessageResponseCode code) {

                        if (devices.hasNext()) {
                            processRemovedSchedules(scheduleIterator, schedule, devicesIterator, devices, callback);
                        } else if (scheduleIterator.hasNext()) {
                            // Later schedules are passed as copies, while the first schedule from
                            // removeSchedule is used as is.
                            Schedule schedule2 = scheduleIterator.next().copy();
                            processRemovedSchedules(scheduleIterator, schedule2, devicesIterator, devicesIterator.next().iterator(), callback);
                        } else {
                            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
                        }
                    }
                };

                if (item.usesSchedulesV2()) {
                    sendRemoveSchedule(item.getAviId(), schedule.getAviId(), scheduleCallback);
                } else {
                    deleteSchedule(item.getAviId(), schedule, scheduleCallback);
                }
            } else {
                callback.onMessageEnd(null, MessageResponseCode.FAIL);
            }
        }
    }

    // remove schedule
    @Override
    public void removeSchedule(final Map<Schedule, List<OperableItem>> deviceSchedules, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        // An empty map reports SUCCESS at once. Otherwise the chain starts with the first schedule
        // and its first item list.
        AviOnLogger.i(TAG, "remove Schedule");

        if (!deviceSchedules.isEmpty()) {

            final Iterator<Schedule> scheduleIterator = deviceSchedules.keySet().iterator();
            final Iterator<List<OperableItem>> devicesIterator = deviceSchedules.values().iterator();

            processRemovedSchedules(scheduleIterator, scheduleIterator.next(), devicesIterator, devicesIterator.next().iterator(), callback);

        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }


    }

    /**
     * Removes a v2 schedule from a device.
     *
     * @param deviceId
     * @param scheduleId
     * @param scheduleCallback
     */
    protected void sendRemoveSchedule(int deviceId, int scheduleId, final ScheduleProcessCallback scheduleCallback) {

        // The payload is the low byte of the schedule id, the same as the order-1 record id.
        AviOnLogger.i(TAG, "Remove schedule " + scheduleId + " from " + deviceId);
        sendACKCommand(deviceId, Verb.DELETE, Noun.SCHEDULE_2, new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse message, MessageResponseCode code) {

                scheduleCallback.onUpdateCompleted(message, code);
            }
        }, Shorts.toByteArray((byte) scheduleId)[1]);
    }

    /**
     * Reads the records id, id+32 and id+64, mirroring the v2 insert layout, into one
     * ReadScheduleMessageResponse. A failed read passes that read's response and code straight to
     * the callback.
     */
    @Override
    public void readSchedule(int deviceId, final int scheduleId, final MessageResponseCallback callback) {

        final ReadScheduleMessageResponse scheduleMessageResponse = new ReadScheduleMessageResponse();
        scheduleMessageResponse.setIdentifier(scheduleId);

        sendACKCommand(deviceId, Verb.READ, Noun.SCHEDULE_2, new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse message, MessageResponseCode code) {

                if (code.isSuccess()) {
                    ReadTableMessageResponse resp = (ReadTableMessageResponse) message;
                    // A zero day mask in the first record means no schedule is stored; the
                    // callback gets a null message with the success code.
                    if (resp.getValue1() != 0) {
                        scheduleMessageResponse.setStartDays(resp.getValue1());
                        scheduleMessageResponse.setStartHour(resp.getValue2());
                        scheduleMessageResponse.setStartMinute(resp.getValue3());
                        scheduleMessageResponse.setStartDim(resp.getValue4());

                        // Low byte of id+32, the record id of the inserted order-2 record.
                        byte scheduleTriggerUUID = Shorts.toByteArray((byte) (scheduleId + 32))[1];

                        sendACKCommand(deviceId, Verb.READ, Noun.SCHEDULE_2, new MessageResponseCallback() {
                            @Override
                            public void onMessageEnd(MessageResponse message, MessageResponseCode code) {

                                if (code.isSuccess()) {
                                    ReadTableMessageResponse resp = (ReadTableMessageResponse) message;
                                    // These fields match the order-2 write: value1 is its days
                                    // slot (scheduleId argument or 64), value3 the off-day mask,
                                    // and value4 the end hour.
                                    scheduleMessageResponse.setStartTrigger(resp.getValue1());
                                    scheduleMessageResponse.setEndDays(resp.getValue3());
                                    scheduleMessageResponse.setEndHour(resp.getValue4());

                                    byte scheduleEndUUID = Shorts.toByteArray((byte) (scheduleId + 64))[1];

                                    sendACKCommand(deviceId, Verb.READ, Noun.SCHEDULE_2, new MessageResponseCallback() {
                                        @Override
                                        public void onMessageEnd(MessageResponse message, MessageResponseCode code) {

                                            if (code.isSuccess()) {
                                                ReadTableMessageResponse resp = (ReadTableMessageResponse) message;
                                                // From the id+64 record: value1 is the end minute
                                                // and value3 the slot written as 32 on insert.
                                                scheduleMessageResponse.setEndMinute(resp.getValue1());
                                                scheduleMessageResponse.setEndDim(resp.getValue2());
                                                scheduleMessageResponse.setEndTrigger(resp.getValue3());
                                            }
                                            // The filled response is returned with the third
                                            // read's code, even when that read failed.
                                            callback.onMessageEnd(scheduleMessageResponse, code);
                                        }
                                    }, scheduleEndUUID);

                                } else {
                                    callback.onMessageEnd(message, code);
                                }
                            }
                        }, scheduleTriggerUUID);
                    } else {
                        callback.onMessageEnd(null, code);
                    }
                } else {
                    callback.onMessageEnd(message, code);
                }

            }
        }, Shorts.toByteArray((byte) scheduleId)[1]);
    }

    @Override
    public void countSchedules(int deviceId, MessageResponseCallback<CountMessageResponse> callback) {

        sendACKCommand(deviceId, Verb.COUNT, Noun.SCHEDULE_2, callback);
    }

    @Override
    public void unclaim(int deviceId) {

        AviOnLogger.i(TAG, "unclaim device: " + deviceId);
        // ON_UNCLAIMED is broadcast right after the command is handed off, without waiting for any
        // reply from the device.
        CommandSender.sendCommand(deviceId);

        Bundle bundle = new Bundle();
        bundle.putInt("DEVICE_ID", deviceId);

        BluetoothLeServiceAction.ON_UNCLAIMED.send(bundle);
    }

    @Override
    public void removeGroup(int groupId) {

        AviOnLogger.i(TAG, "Remove group " + groupId);

        // The group id serves both as the address and as a two-byte big-endian payload. The
        // command is unacknowledged, and ON_GROUP_REMOVED is broadcast immediately.
        sendCommand(groupId, Verb.DELETE, Noun.GROUPS, bytesGroupId(groupId));
        sendGroupRemoved(groupId);
    }

    /**
     * Recursive chain: one acknowledged DELETE per device, each after the previous acknowledgement
     * whatever its code. The iterator must not be empty because next is called first;
     * removeDevicesFromGroup checks this.
     */
    private void processDeletedGroupMembers(final Iterator<Device> devicesIterator, final int groupId, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        Device device = devicesIterator.next();
        AviOnLogger.i(TAG, "Remove device " + device.getAviId() + " from group " + groupId);

        sendACKCommand(device.getAviId(), Verb.DELETE, Noun.GROUPS, new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse message, MessageResponseCode code) {

                // After the last device, the callback gets that device's result and then
                // ON_GROUP_UPDATED is broadcast.
                if (devicesIterator.hasNext()) {
                    processDeletedGroupMembers(devicesIterator, groupId, callback);
                } else {
                    callback.onMessageEnd(message, code);
                    sendGroupUpdate(groupId);
                }
            }
        }, bytesGroupId(groupId));
    }

    @Override
    public void removeDevicesFromGroup(int groupId, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        AviOnLogger.i(TAG, "Remove devices from group " + groupId + ", size: " + devices.size());


        if (!devices.isEmpty()) {
            processDeletedGroupMembers(devices.iterator(), groupId, callback);
        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }

    }

    /**
     * Same chain for INSERT. A MeshOperationProgressEvent is posted after each acknowledgement;
     * with three devices the events are 1/3, 2/3 and 3/3.
     */
    private void processGroupMembers(final Iterator<Device> devicesIterator, final int groupId,
                                     final MessageResponseCallback<AcknowledgeMessageResponse> callback, final int currentMsg, final int totalMsg) {

        final Device device = devicesIterator.next();

        AviOnLogger.i(TAG, "Add device " + device.getAviId() + " to group " + groupId);

        sendACKCommand(device.getAviId(), Verb.INSERT, Noun.GROUPS, new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse message, MessageResponseCode code) {
                eventManager.post(new MeshOperationProgressEvent(currentMsg + 1, totalMsg));

                if (devicesIterator.hasNext()) {
                    processGroupMembers(devicesIterator, groupId, callback, currentMsg + 1, totalMsg);
                } else {
                    // The callback runs before ON_GROUP_UPDATED is broadcast.
                    callback.onMessageEnd(message, code);
                    sendGroupUpdate(groupId);
                }
            }
        }, bytesGroupId(groupId));
    }

    @Override
    public void addDevicesToGroup(final int groupId, final List<Device> devices, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        AviOnLogger.i(TAG, "Add devices to group " + groupId + ", size: " + devices.size());

        if (!devices.isEmpty()) {
            processGroupMembers(devices.iterator(), groupId, callback, 0, devices.size());
        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    @Override
    public void getGroupCount(int groupId, MessageResponseCallback<CountMessageResponse> callback) {

        sendACKCommand(groupId, Verb.COUNT, Noun.GROUPS, callback);
    }

    @Override
    public void writeScene(Scene scene, BluetoothLeService.SceneAction sceneAction) {

        AviOnLogger.i(TAG, "execute scene: " + scene.getAviId() + " action : " + sceneAction.toString());
        // The scene id is both the address and the first payload byte, followed by the action's
        // ordinal. The command is unacknowledged, and ON_SCENE_UPDATED is broadcast immediately.
        sendWriteCommand(scene.getAviId(), Noun.SCENES, (byte) scene.getAviId(), (byte) sceneAction.ordinal());
        sendSceneUpdate(scene.getAviId());
    }

    //Insert scene with multiple devices (devices defined in sceneMember)
    @Override
    public void insertScene(final Scene scene, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        // Each member gets two records, colour first and then dim with transition. Members are
        // handled one after another, and ON_SCENE_UPDATED follows the last one.
        AviOnLogger.i(TAG, "insert/update scene " + scene.getAviId());

        if (!scene.getMembers().isEmpty()) {

            final MeshOperationProgressController progressController = new MeshOperationProgressController(scene.getMembers().size() - 1);
            processSceneMembers(scene, scene.getMembers().iterator(), progressController, callback);

        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Updates devices that are part of the scene with the new transition
     *
     * @param scene    Scene that contain devices and items to be updated
     * @param callback Callback given to be executed at the end of the process
     */
    @Override
    public void updateSceneTransition(final Scene scene, final Transition newTransition, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        AviOnLogger.i(TAG, "update transition for scenes " + scene.getAviId());

        if (!scene.getMembers().isEmpty()) {

            final MeshOperationProgressController progressController = new MeshOperationProgressController(scene.getMembers().size() - 1);
            processTransitionMembers(scene, newTransition, scene.getMembers().iterator(), progressController, callback);

        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    private void processTransitionMembers(final Scene scene,
                                          final Transition newTransition,
                                          final Iterator<SceneMember> sceneMembers,
                                          final MeshOperationProgressController progressController,
                                          final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        // The member list must not be empty, because next is called first; updateSceneTransition
        // checks this.
        SceneMember member = sceneMembers.next();

        MessageResponseCallback cb = new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse msg, MessageResponseCode msgCode) {

                progressController.incrementProgress();

                if (sceneMembers.hasNext()) {
                    processTransitionMembers(scene, newTransition, sceneMembers, progressController, callback);
                } else {
                    callback.onMessageEnd(msg, msgCode);
                    sendSceneUpdate(scene.getAviId());
                }
            }
        };

        // One UPDATE per member through sendTransition. The acknowledgement code is not checked,
        // so every member is visited.
        sendTransition(member.getOperableItem().getAviId(), scene.getAviId(), newTransition, cb);
    }

    /**
     * The second record is sent only when the first is acknowledged with SUCCESS or RECEIVED;
     * otherwise the chain moves on with that code. Progress rises twice per member either way.
     */
    private void processSceneMembers(final Scene scene, final Iterator<SceneMember> itemIterator,
                                     final MeshOperationProgressController progressController,
                                     final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        final SceneMember member = itemIterator.next();

        final MessageResponseCallback cb = new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse msg, MessageResponseCode msgCode) {

                progressController.incrementProgress();
                if (itemIterator.hasNext()) {
                    processSceneMembers(scene, itemIterator, progressController, callback);
                } else {
                    callback.onMessageEnd(msg, msgCode);
                    sendSceneUpdate(scene.getAviId());
                }
            }
        };

        sendScene(member.getOperableItem().getAviId(), scene, member, FIRST_MSG, new MessageResponseCallback<AcknowledgeMessageResponse>() {

            @Override
            public void onMessageEnd(final AcknowledgeMessageResponse msg, MessageResponseCode msgCode) {

                progressController.incrementProgress();

                if (msgCode != MessageResponseCode.SUCCESS && msgCode != MessageResponseCode.RECEIVED) {
                    cb.onMessageEnd(msg, msgCode);
                } else {
                    sendScene(member.getOperableItem().getAviId(), scene, member, SECOND_MSG, cb);
                }
            }
        });
    }

    // Writes the scene transition (duration and starting point) to a member device
    protected void sendTransition(int deviceId, int sceneId, Transition transition, MessageResponseCallback callback) {

        // Two big-endian duration bytes, zero when the transition is disabled; 1500 becomes 0x05
        // 0xDC.
        byte[] duration = Shorts.toByteArray((short) (transition.isTransitionEnabled() ? transition.getDuration() : 0));
        // The mode byte is the target scene id for FROM_SCENE, 0xFF for FROM_OFF, and otherwise 0,
        // including when the transition is disabled.
        byte transitionMode = 0;

        if (transition.isTransitionEnabled()) {
            if (Transition.TransitionType.FROM_SCENE.equals(transition.getSelectedTransition())) {
                transitionMode = (byte) transition.getTargetSceneId();
            } else if (Transition.TransitionType.FROM_OFF.equals(transition.getSelectedTransition())) {
                transitionMode = (byte) 0xFF;
            }
        }

        // Updates the record whose id is the scene id itself, with flag 0xC6.
        sendACKCommand(deviceId, Verb.UPDATE, Noun.SCENES, callback, new byte[]{(byte) sceneId, (byte) 0xC6, duration[0], duration[1], transitionMode});
    }

    // Order 1 sends the member color, order 2 the dim level and the transition
    private void sendScene(int deviceId, Scene scene, SceneMember member, int order, MessageResponseCallback callback) {

        AviOnLogger.d(TAG, "sendScene, deviceId: " + deviceId + " sceneId: " + scene.getAviId() + " member: " + member.getOperableItem().getAviId() + " order: " + order);

        byte sceneID = (byte) scene.getAviId();
        byte setting = 0;
        byte data1 = 0;
        byte data2 = 0;
        byte data3 = 0;

        // Order 1: setting 1 carries RGB from ColorsUtils.colorFromHue split into channels, and
        // setting 2 carries white as a 16-bit big-endian value. A member with neither sends
        // setting 0 with zero data.
        if (order == 1) {
            if (member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "_RGB")) {
                // The operation is found with indexOf on a fresh ColorOperation for the same item
                // and mode, so matching relies on the operations' equals. The state key check
                // assumes the list holds that operation.
                int color = ColorsUtils.colorFromHue(((ColorOperation) member.getOperations().get(member.getOperations().indexOf(new ColorOperation(member.getOperableItem(), ColorMode.RGB)))).get());
                data1 = (byte) Color.red(color);
                data2 = (byte) Color.green(color);
                data3 = (byte) Color.blue(color);
                setting = 1;
            } else if (member.getState().containsKey(Operation.OperationType.COLOR.getDescription() + "_WHITE")) {
                byte[] white = Shorts.toByteArray((short) ((ColorOperation) member.getOperations().get(member.getOperations().indexOf(new ColorOperation(member.getOperableItem(), ColorMode.WHITE)))).get());
                data1 = white[0];
                data2 = white[1];
                setting = 2;
            }
        } else if (order == 2) {
            // Order 2: record id+32, and the setting byte holds the dim level when the state has
            // one, otherwise the power value.
            sceneID = (byte) (32 + sceneID);
            setting = member.getState().containsKey(Operation.OperationType.DIMMING.getDescription())
                    ? (byte) ((DimmingOperation) member.getOperations().get(member.getOperations().indexOf(new DimmingOperation(member.getOperableItem())))).get()
                    : (byte) ((PowerOperation) member.getOperations().get(member.getOperations().indexOf(new PowerOperation(member.getOperableItem())))).get();

            if (scene.getTransition() != null && scene.getTransition().isTransitionEnabled()) {
                byte[] duration = Shorts.toByteArray((short) scene.getTransition().getDuration());
                data1 = duration[0];
                data2 = duration[1];
                // Transition bytes follow the same layout as sendTransition; FROM_OFF is written
                // as -1, which is the byte 0xFF.
                data3 = Transition.TransitionType.FROM_SCENE.equals(scene.getTransition().getSelectedTransition())
                        ? (byte) scene.getTransition().getTargetSceneId()
                        : Transition.TransitionType.FROM_OFF.equals(scene.getTransition().getSelectedTransition())
                        ? (byte) -1 : (byte) 0;
            }
        }

        sendACKCommand(deviceId, Verb.INSERT, Noun.SCENES, callback, new byte[]{sceneID, setting, data1, data2, data3});
    }

    /**
     * Index-based chain: totalMembers is the last index, so the chain stops after deleting that
     * member. ON_SCENE_REMOVED is broadcast after the callback.
     */
    private void processSceneDeletedMembers(final int sceneId, final List<SceneMember> members, final int currentMember, final int totalMembers, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        final int total = totalMembers + 1;
        final int currentMsg = currentMember + 1;

        sendDeleteScene(sceneId, members.get(currentMember), new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse msg, MessageResponseCode msgCode) {
                eventManager.post(new MeshOperationProgressEvent(currentMsg + 1, total));

                if (currentMember == totalMembers) {
                    callback.onMessageEnd(msg, msgCode);
                    sendSceneRemoved(sceneId);
                } else {
                    processSceneDeletedMembers(sceneId, members, currentMember + 1, totalMembers, callback);
                }
            }
        });
    }

    @Override
    public void deleteScene(int sceneId, List<SceneMember> members, MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        AviOnLogger.i(TAG, "Remove members from scene " + sceneId);

        if (!members.isEmpty()) {
            // Passes the last index rather than the size; a one-member list starts and ends at
            // index 0.
            processSceneDeletedMembers(sceneId, members, 0, members.size() - 1, callback);
        } else {
            callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Deletes the scene from the device of the given member
     *
     * @param sceneId
     * @param member
     * @param callback
     */
    protected void sendDeleteScene(final int sceneId, SceneMember member, final MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "sendDeleteScene " + sceneId);
        // The payload is only the scene id byte, sent to the member's own item id.
        sendACKCommand(member.getOperableItem().getAviId(), Verb.DELETE, Noun.SCENES, callback, (byte) sceneId);
    }

    /**
     * Reads the scene id record, then id+32, into one ReadSceneMessageResponse. A failed read
     * passes its response and code straight to the callback.
     */
    @Override
    public void readScene(final int deviceId, final int sceneId, final MessageResponseCallback callback) {

        final ReadSceneMessageResponse sceneMessageResponse = new ReadSceneMessageResponse();
        sceneMessageResponse.setIdentifier(sceneId);

        sendACKCommand(deviceId, Verb.READ, Noun.SCENES, new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse message, MessageResponseCode code) {

                if (code.isSuccess()) {
                    ReadTableMessageResponse resp = (ReadTableMessageResponse) message;
                    // Value1 equal to 0xFF means the device has no entry for this scene, and the
                    // callback gets a null message.
                    if ((resp.getValue1() & 0xFF) != 0xFF) {
                        sceneMessageResponse.setMemberID(deviceId);
                        sceneMessageResponse.setMemberMode(resp.getValue1());

                        // Modes 1 and 3 combine value2..value4 into a 24-bit colour. Other modes
                        // combine value2 and value3 into a 16-bit value; 0x12 and 0x34 give 0x1234
                        // = 4660.
                        if (sceneMessageResponse.getMemberMode() != 1 && sceneMessageResponse.getMemberMode() != 3) {
                            sceneMessageResponse.setMemberColor((resp.getValue2() << 8) + (resp.getValue3()));
                        } else {
                            sceneMessageResponse.setMemberColor((resp.getValue2() << 16) + (resp.getValue3() << 8) + (resp.getValue4()));
                        }

                        byte sceneMemberUUID = Shorts.toByteArray((byte) (sceneId + 32))[1];

                        sendACKCommand(deviceId, Verb.READ, Noun.SCENES, new MessageResponseCallback() {
                                    @Override
                                    public void onMessageEnd(MessageResponse message, MessageResponseCode code) {

                                        if (code.isSuccess()) {
                                            ReadTableMessageResponse resp = (ReadTableMessageResponse) message;
                                            // From the id+32 record: dim from value1 and
                                            // transition mode from value4, both read unsigned.
                                            sceneMessageResponse.setMemberDim(resp.getValue1() & 0xFF);
                                            sceneMessageResponse.setTransitionMode(resp.getValue4() & 0xFF);

                                            // Big-endian transition time: value2 0x05 and value3
                                            // 0xDC give 1500.
                                            int time = (resp.getValue2() << 8) + (resp.getValue3());
                                            sceneMessageResponse.setTransitionTime(time);
                                        }
                                        callback.onMessageEnd(sceneMessageResponse, code);
                                    }
                                },
                                sceneMemberUUID);
                    } else {
                        callback.onMessageEnd(null, code);
                    }
                } else {
                    callback.onMessageEnd(message, code);
                }
            }
        }, Shorts.toByteArray((byte) sceneId)[1]);

    }

    @Override
    public void countScenes(int deviceId, MessageResponseCallback<CountMessageResponse> callback) {

        sendACKCommand(deviceId, Verb.COUNT, Noun.SCENES, callback);
    }

    @Override
    public void associate(Controller controller, MessageResponseCallback callback, int slot) {

        // Scene controllers associate the item controlled at the given slot. The payload is its
        // two-byte id, a type byte (2 scene, 1 group, 0 other) and the slot.
        if (ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controller.getControllerConfiguration().getType())) {

            AviOnLogger.i(TAG, "Associate to controller " + controller.getAviId() + " slot " + slot);

            ControlledItem controlledItem = controller.getControlledItem(slot);
            OperableItem operableItem = getSession().getCurrentLocation().getOperableItem(controlledItem.getOperableItemId());

            byte type = (byte) (Item.Tag.SCENE.equals(operableItem.getTypeTag()) ? 0x02 : Item.Tag.GROUP.equals(operableItem.getTypeTag()) ? 0x01 : 0x00);

            sendAssociationMessage(controller, callback, Bytes.concat(bytesGroupId(controlledItem.getOperableItemId()), new byte[]{type, (byte) slot}));
        } else if (controller.hasOperableItem()) {

            AviOnLogger.i(TAG, "Associate to controller " + controller.getAviId() + " the operable item " + controller.getOperableItem().getAviId());

            // Other controllers associate their own item, with type 1 for a group and otherwise 0,
            // and slot 0.
            OperableItem operableItem = controller.getOperableItem();
            byte type = (byte) (Item.Tag.GROUP.equals(operableItem.getTypeTag()) ? 0x01 : 0x00);

            sendAssociationMessage(controller, callback, Bytes.concat(bytesGroupId(operableItem.getAviId()), new byte[]{type, (byte) 0}));
        } else {
            // A controller without an item gets FAIL, and nothing is sent.
            callback.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    @Override
    public void disassociate(Controller controller, MessageResponseCallback callback, int slot) {

        // Scene controllers delete the slot's association. Other controllers have it overwritten
        // with NULL_DEVICE_ID and zero type and slot bytes.
        if (ControllerConfiguration.Type.SCENE_CONTROLLER.equals(controller.getControllerConfiguration().getType())) {

            AviOnLogger.i(TAG, "Disassociate controller " + controller.getAviId() + " slot " + slot);

            sendAssociationDeleteMessage(controller, callback, slot);
        } else {
            sendAssociationMessage(controller, callback, Bytes.concat(NULL_DEVICE_ID, new byte[]{0, 0}));
        }
    }

    @Override
    public void scanWifi(int deviceId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Scan available wifi networks for rabid " + deviceId);
        sendACKCommand(deviceId, Verb.SCAN_WIFI, Noun.NONE, callback);
    }

    @Override
    public void readRabStatus(int deviceId, MessageResponseCallback callback) {
        sendACKCommand(deviceId, Verb.READ, Noun.ASSOCIATED_WIFI_NETWORK_STATUS, callback);
    }

    @Override
    public void readIP(Rab rab, MessageResponseCallback<RabIPMessageResponse> callback) {
        AviOnLogger.i(TAG, "Read Rab IP with id " + rab.getAviId());
        // Uses the entity overload, which addresses the RAB by getAviId.
        sendACKCommand(rab, Verb.READ, Noun.RAB_IP, callback);
    }

    @Override
    public void sendEnvironment(Rab rab, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Send environment prefix to Rab id " + rab.getAviId() + "");
        byte[] array = "".getBytes(StandardCharsets.UTF_8);
        sendACKCommand(rab, Verb.WRITE, Noun.RAB_ENV, callback, array);
    }

    @Override
    public void configureRab(int rabId, String ssid, int ssidLength, String password, int passwordLength) {

        AviOnLogger.i(TAG, "Configure ssid " + ssid + " for rabid " + rabId);

        // getBytes uses the platform default charset, and the length prefixes count bytes, not
        // characters.
        byte[] ssidByte = ssid.getBytes();
        byte[] passwdByte = password.getBytes();

        // Layout: [ssid byte count, ssid bytes, ssidLength, password byte count, password bytes,
        // passwordLength]. Example: a 4-byte ssid and 8-byte password give 16 bytes: count at 0,
        // ssid at 1..4, ssidLength at 5, count at 6, password at 7..14, passwordLength at 15.
        byte[] array = new byte[ssidByte.length + 1 + 1 + 1 + passwdByte.length + 1];

        array[0] = (byte) ssidByte.length;
        System.arraycopy(ssidByte, 0, array, 1, ssidByte.length);

        array[ssidByte.length + 1] = (byte) ssidLength;
        array[ssidByte.length + 2] = (byte) passwdByte.length;
        System.arraycopy(passwdByte, 0, array, ssidByte.length + 3, passwdByte.length);

        array[ssidByte.length + 3 + passwdByte.length] = (byte) passwordLength;

        // Sent without acknowledgement, so the caller gets no result for the Wi-Fi configuration.
        sendCommand(rabId, Verb.WRITE, Noun.ASSOCIATED_WIFI_NETWORK, array);
    }

    @Override
    public void cancelDataStream(final int targetId, final MessageResponseCallback callback) {

        // The local stream state is cancelled and the caller notified both after an acknowledged
        // cancel and on the FAIL path below.
        MessageResponseCallback<AcknowledgeMessageResponse> acknowledgeCancelDataStream = new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse msg, MessageResponseCode msgCode) {
                messageManager.cancelDataStream(targetId);
                callback.onMessageEnd(msg, msgCode);
            }
        };

        // The cancel is sent to the device only when the message manager knows a stream for this
        // target. Otherwise the same callback runs at once with FAIL.
        if (messageManager.existDataStream(targetId)) {
            sendACKCommand(targetId, Verb.CANCEL_DATASTREAM, Noun.NONE, acknowledgeCancelDataStream);
        } else {
            acknowledgeCancelDataStream.onMessageEnd(null, MessageResponseCode.FAIL);
        }
    }

    @Override
    public void sendRawMessage(int deviceId, byte[] rawData, MessageResponseCallback callback) {

        AviOnLogger.i(TAG, "Send raw message:  deviceId: " + deviceId + " data: " + DataUtils.bytesToHex(rawData));

        // Raw bytes go through the send overload that takes no verb or noun.
        getMessageManager().send(deviceId, callback, rawData);
    }

    @Override
    public void sensorTimer(int deviceId, int timer, int hours, int minutes, int seconds, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Timer 0 uses config slot 3, and any other value slot 4; readSensorTimer uses the same
        // mapping.
        byte timerId = (byte) (timer == 0 ? 3 : 4);

        AviOnLogger.d(TAG, "set sensorTimer device id: " + deviceId + " slot: " + timerId);

        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, timerId, (byte) hours, (byte) minutes, (byte) seconds);
    }

    @Override
    public void sensorSensitivity(int deviceId, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.d(TAG, "set sensorSensitivity device id: " + deviceId + " sensitivity: " + sensitivity);
        // Config slot 0x05 followed by the sensitivity byte; readSensorSensitivity reads the same
        // slot.
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, new byte[]{0x05, (byte) sensitivity});
    }

    @Override
    public void sensorDimming(int deviceId, int timer, int dimmingValue, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Timer 0 uses slot 8, and any other value slot 9; readSensorDimming uses the same
        // mapping.
        byte timerId = (byte) (timer == 0 ? 8 : 9);

        AviOnLogger.d(TAG, "set sensorDimming device id: " + deviceId + " slot: " + timerId + " value: " + dimmingValue);

        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, timerId, (byte) dimmingValue);
    }

    @Override
    public void sensorCCT(int deviceId, int slot, int value, MessageResponseCallback<AcknowledgeMessageResponse> acknowledgeCallback) {
        // Slot 0 uses config slot 24, and any other value slot 25. The value follows as two
        // big-endian bytes, so 1000 becomes 0x03 0xE8.
        byte slotValue = (byte) (slot == 0 ? 24 : 25);

        AviOnLogger.d(TAG, "set sensorDimming device id: " + deviceId + " slot: " + slotValue + " value: " + value);

        byte[] valueBytes = Shorts.toByteArray((short) value);
        byte byte0 = valueBytes[0];
        byte byte1 = valueBytes.length >= 1 ? valueBytes[1] : 0;

        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, acknowledgeCallback, slotValue, byte0, byte1);
    }

    @Override
    public void sensorPhotocellSensitivity(int deviceId, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> acknowledgeCallback) {
        AviOnLogger.d(TAG, "set sensorPhotocellSensitivity device id: " + deviceId + " slot: 6");
        // Photocell sensitivity is written to config slot 6.
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, acknowledgeCallback, (byte) 6, (byte) sensitivity);
    }

    @Override
    public void sensorMode(int deviceId, BluetoothLeService.EatonSensorMode sensorEnableMode, MessageResponseCallback<AcknowledgeMessageResponse> acknowledgeCallback) {
        AviOnLogger.d(TAG, "set sensorMode device id: " + deviceId + " slot: 21");
        // The mode byte is the enum's ordinal, so reordering that enum changes the values sent.
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, acknowledgeCallback, (byte) 0x15, (byte) sensorEnableMode.ordinal());
    }

    @Override
    public void sensorDaylightMode(int deviceId, BluetoothLeService.SensorDaylightMode sensorDaylightMode, MessageResponseCallback<AcknowledgeMessageResponse> acknowledgeCallback) {
        AviOnLogger.d(TAG, "set sensorMode device id: " + deviceId + " slot: 26");
        // Slot 0x1A takes the value supplied by the enum's getValue rather than its ordinal.
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, acknowledgeCallback, (byte) 0x1A, sensorDaylightMode.getValue());
    }

    @Override
    public void readSensorTimer(int deviceId, int timer, MessageResponseCallback<SensorMessageResponse> callback) {
        byte timerId = (byte) (timer == 0 ? 3 : 4);

        AviOnLogger.d(TAG, "readSensorTimer device id: " + deviceId + " slot: " + timerId);

        sendACKCommand(deviceId, Verb.READ, Noun.CONFIG, callback, timerId);
    }

    @Override
    public void readSensorSensitivity(int deviceId, MessageResponseCallback<SensorMessageResponse> callback) {
        AviOnLogger.d(TAG, "readSensorSensitivity device id: " + deviceId);

        sendACKCommand(deviceId, Verb.READ, Noun.CONFIG, callback, (byte) 0x05);
    }

    @Override
    public void readSensorDimming(int deviceId, int timer, MessageResponseCallback<SensorMessageResponse> callback) {
        byte timerId = (byte) (timer == 0 ? 8 : 9);

        AviOnLogger.d(TAG, "readSensorDimming device id: " + deviceId + " slot: " + timerId);

        sendACKCommand(deviceId, Verb.READ, Noun.CONFIG, callback, timerId);
    }

    @Override
    public void creeBacklightDimming(int deviceId, int delta, int value, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        byte timerId = (byte) 0x12;
        AviOnLogger.d(TAG, "set sensorTimer device id: " + deviceId + " slot: " + timerId);

        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, new byte[]{});
    }

    @Override
    public void creeBacklightOnOff(int deviceId, boolean enableBacklight, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        byte timerId = (byte) 0x13;
        AviOnLogger.d(TAG, "set sensorTimer device id: " + deviceId + " slot: " + timerId);

        // On is sent as 0xFF and off as 0x00 in config slot 0x13; creeBacklightTone uses the same
        // encoding in slot 0x14.
        int value = enableBacklight ? 0xFF : 0x00;

        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, (byte) 0x13, (byte) value);
    }

    @Override
    public void creeBacklightTone(int deviceId, boolean enableBacklight, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        byte timerId = (byte) 0x14;
        AviOnLogger.d(TAG, "set sensorTimer device id: " + deviceId + " slot: " + timerId);

        int value = enableBacklight ? 0xFF : 0x00;

        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, (byte) 0x14, (byte) value);
    }

    @Override
    public void configureOTAMode(int deviceId, boolean enableOTA, MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        // Config key 0x11 with 1 to enable and 0 to disable.
        sendACKCommand(deviceId, Verb.WRITE, Noun.CONFIG, callback, (byte) 0x11, enableOTA ? (byte) 0x01 : (byte) 0x00);
    }

    @Override
    public void forceDisconnect(int deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Acknowledged disconnect with no payload.
        sendACKCommand(deviceId, Verb.DISCONNECT_OTA, Noun.NONE, callback);
    }

    private void sendAssociationMessage(Controller controller, MessageResponseCallback callback, byte[] array) {
        // Association writes and deletes are addressed to the controller's own id through the
        // entity overload.
        sendACKCommand(controller, Verb.WRITE, Noun.ASSOCIATION, callback, array);
    }

    private void sendAssociationDeleteMessage(Controller controller, MessageResponseCallback callback, int slot) {
        sendACKCommand(controller, Verb.DELETE, Noun.ASSOCIATION, callback, new byte[]{(byte) slot});
    }

    @Override
    public void requestNetworkStatus() {
        AviOnLogger.d(TAG, "Request Network Status");
        // An unacknowledged dimming read addressed to id 0, the same id that setNetworkTime and
        // syncNetwork write to.
        int deviceId = 0;
        sendCommand(deviceId, Verb.READ, Noun.DIMMING);
    }

    @Override
    public void readAllMicrocontrollersVersion(int deviceId, MessageResponseCallback callback) {

        // The all-microcontrollers read is the single-controller read with microcontroller id 8.
        readMicrocontrollerVersion(8, deviceId, callback);
    }

    @Override
    public void readMicrocontrollerVersion(int microcontrollerId, int deviceId, MessageResponseCallback callback) {

        sendACKCommand(deviceId, Verb.READ, Noun.FIRMWARE_VERSION, callback, (byte) microcontrollerId);
    }

    @Override
    public void setNetworkTime() {
        // The date and time are taken from one instant, so the two writes agree even though they
        // are sent 3.2 s apart.
        Date date = DateUtils.get().now();
        // With a null callback, setDate chains nothing, so the time write below is the only one.
        // Neither write is awaited.
        setDate(0, date, null);
        // Blocks the calling thread; callers should not run this on the main thread.
        sleep(TIME_BETWEEN_SYNC_COMMANDS);
        setTime(0, date, null);
    }

    @Override
    public void syncNetwork() {

        // In diagnose mode the network is left untouched.
        if (permissionsManager.isDiagnoseAvailable()) {
            AviOnLogger.d(TAG, "Network not synced due to DIAGNOSE mode");
        } else {
            AviOnLogger.d(TAG, "Sync Network");

            // Runs on a ThreadUtils worker because setNetworkTime and the pause below block for
            // several seconds.
            ThreadUtils.execute(new Runnable() {
                @Override
                public void run() {

                    setNetworkTime();

                    // The sun configuration is sent only for an authenticated session whose
                    // current location has sunrise and sunset data.
                    if (session.isAuthenticated()) {
                        Location currentLocation = getSession().getCurrentLocation();
                        if (currentLocation != null && currentLocation.hasSunriseSunset()) {
                            SunConfiguration config = getSession().getCurrentLocation().getSunConfigurationForToday();
                            // Calendar.MONTH is zero-based, so +1 gives 1 to 12.
                            int month = DateUtils.get().calendar().get(Calendar.MONTH) + 1;

                            // Waits again after the time write before sending the sun
                            // configuration.
                            sleep(TIME_BETWEEN_SYNC_COMMANDS);

                            AviOnLogger.i(TAG, "Insert today's sun configuration");

                            // Unacknowledged insert to id 0 with plain byte casts, the same bytes
                            // the Shorts-based payloads produce.
                            sendCommand(0,
                                    Verb.INSERT,
                                    Noun.SUNRISE_SUNSET,
                                    (byte) month,
                                    (byte) config.getSunrise().getHour(),
                                    (byte) config.getSunrise().getMinute(),
                                    (byte) config.getSunset().getHour(),
                                    (byte) config.getSunset().getMinute());

                        }
                    }
                }
            });
        }
    }

    /**
     * Broadcast helpers: each wraps one id in a Bundle under GROUP_ID or SCENE_ID and sends the
     * matching BluetoothLeServiceAction.
     */
    protected void sendGroupRemoved(int groupId) {
        Bundle bundle = new Bundle();
        bundle.putInt("GROUP_ID", groupId);
        BluetoothLeServiceAction.ON_GROUP_REMOVED.send(bundle);
    }

    protected void sendGroupUpdate(int groupId) {
        Bundle bundle = new Bundle();
        bundle.putInt("GROUP_ID", groupId);
        BluetoothLeServiceAction.ON_GROUP_UPDATED.send(bundle);
    }

    protected void sendSceneUpdate(int sceneId) {
        Bundle bundle = new Bundle();
        bundle.putInt("SCENE_ID", sceneId);
        BluetoothLeServiceAction.ON_SCENE_UPDATED.send(bundle);
    }

    protected void sendSceneRemoved(int sceneId) {
        Bundle bundle = new Bundle();
        bundle.putInt("SCENE_ID", sceneId);
        BluetoothLeServiceAction.ON_SCENE_REMOVED.send(bundle);
    }

    /**
     * Writes go out without a callback, so nothing waits for an acknowledgement.
     */
    private void sendWriteCommand(int deviceId, Noun noun, byte... data) {

        sendCommand(deviceId, Verb.WRITE, noun, data);
    }

    /**
     * Addresses the entity by getAviId and otherwise behaves like the int overload.
     */
    public void sendACKCommand(Entity entity, Verb verb, Noun noun, MessageResponseCallback callback, byte... data) {

        sendACKCommand(entity.getAviId(), verb, noun, callback, data);
    }

    /**
     * Passing a callback makes the message manager match the device's reply to it; the callback
     * may be null, as setNetworkTime does.
     */
    public void sendACKCommand(int deviceId, Verb verb, Noun noun, MessageResponseCallback callback, byte... data) {
        getMessageManager().send(verb, noun, deviceId, callback, data);
    }

    /**
     * Fire-and-forget path: no callback is registered with the manager.
     */
    private void sendCommand(int deviceId, Verb verb, Noun noun, byte... data) {
        getMessageManager().send(verb, noun, deviceId, data);
    }

    /**
     * Two big-endian bytes, so group 300 becomes 0x01 0x2C. Ids above 32767 wrap to a negative
     * short, but the two bytes still equal the low 16 bits.
     */
    private byte[] bytesGroupId(int groupId) {

        return Shorts.toByteArray((short) groupId);
    }

    /**
     * Blocks the calling thread; used by sync, setNetworkTime and syncNetwork to space out
     * commands.
     */
    public void sleep(long duration) {
        ThreadUtils.sleepInMillis(duration);
    }
}
