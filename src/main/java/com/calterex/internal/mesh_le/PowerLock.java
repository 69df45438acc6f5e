package com.calterex.internal.mesh_le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.calterex.csrmesh2.LeScanCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;

import static android.os.Build.VERSION.SDK_INT;
import static android.os.Build.VERSION_CODES.LOLLIPOP;

/**
 * Static-only BLE bearer that scans for mesh bridges, keeps up to maxConnections GATT connections,
 * and pushes outbound packets through a single in-flight write queue. All state is static, so
 * there is one bearer per process.
 */
final public class PowerLock
{
    /* Constants */
    private static final String filterAddress = null;
    /**
     * The data and control UUID pairs are the two characteristic schemes a bridge may expose.
     * getCharacteristicUuid picks between them using hasAltCharacteristics.
     */
    private static final UUID primaryDataUuid = UUID.fromString("C4EDC000-9DAF-11E3-8004-00025B000B00");
    private static final UUID secondaryDataUuid = UUID.fromString("C4EDC000-9DAF-11E3-8003-00025B000B00");
    private static final UUID primaryControlUuid = UUID.fromString("0000D011-D102-11E1-9B23-00025B00A5A5");
    private static final UUID secondaryControlUuid = UUID.fromString("0000D012-D102-11E1-9B23-00025B00A5A5");
    /**
     * Standard Client Characteristic Configuration descriptor; writing it switches notifications
     * on or off for a characteristic.
     */
    private static final UUID cccdUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Milliseconds to wait before retrying after the scanner reports an application registration
     * failure.
     */
    private static final int SCAN_RETRY_DELAY = 5000;

    /**
     * Maximum advert age in milliseconds (300000 ms = 5 minutes). Older discoveries are skipped
     * rather than connected to.
     */
    private static final int MAX_BLINK_INTERVAL = 300000;

    /**
     * Adverts and GATT lookups both use this service UUID. A bridge without it is disconnected
     * after discovery.
     */
    private static final ParcelUuid meshServiceUuid = ParcelUuid.fromString("0000FEF1-0000-1000-8000-00805f9b34fb");

    /* Messages sent to the host handler */
    private static final int MESSAGE_DEVICE_CONNECTED = 1;
    private static final int MESSAGE_DEVICE_DISCONNECTED = 2;
    private static final int MESSAGE_BEARER_STOPPED = 3;
    private static final int MESSAGE_BLUETOOTH_OFF = 4;
    private static final int MESSAGE_DISCOVERY_ENDED = 5;
    private static final int MESSAGE_NO_CONNECTION = 226;

    /* Private state variables */
    private static boolean notifyMode = true;               // True to enable notifications, false to disable them

    /**
     * Cleared by setScanAllowed(false). While false, requestScan does nothing.
     */
    private static boolean scanAllowed = true;
    private static GattConnection pendingConnection;        // Connection in progress.
    /**
     * Walks connections one at a time while notifications are toggled. Each step resumes from
     * onDescriptorWrite, because the next descriptor write must wait for the previous one to
     * finish.
     */
    private static Iterator<GattConnection> connectionIterator;
    private static GattConnection currentConnection;
    /**
     * Held as Object so that classes without the API 21 ScanCallback type can still load this
     * class. It is cast back only on LOLLIPOP and later.
     */
    private static Object scanCallback;
    private static PendingWrite currentWrite;
    private static boolean receiverRegistered;
    private static WeakReference<Context> contextRef;
    private static WeakReference<Handler> handlerRef;
    private static Handler handler;
    private static BluetoothAdapter bluetoothAdapter;
    private static boolean scanning;
    private static boolean scanActive;
    private static boolean shuttingDown;
    /**
     * Guarded by scanLock together with scanning. The scanner runs while this count is above zero.
     */
    private static int scanRefCount;                        // Number of outstanding scan requests.
    private static LeScanCallback scanListener;
    private static int scanAttempts;                        // Keep track of how many times we've tried scanning.
    private static int maxScanAttempts;                     // Zero means no limit.
    private static boolean initialized = false;
    private static boolean hasAltCharacteristics;
    /**
     * First part of a two-part inbound packet, received on the secondary data characteristic. Null
     * when no exchange is in progress.
     */
    private static byte[] pendingBytes;
    private static int maxConnections;                      // Maximum number of simultaneous connections.
    private static long restartDelay;
    private static long scanDuration;

    /**
     * Makes sure MESSAGE_BLUETOOTH_OFF is posted once per off period. It is reset when the adapter
     * turns back on.
     */
    private static AtomicBoolean offNotified = new AtomicBoolean(false);
    private static ArrayList<DiscoveredDevice> discoveredDevices = new ArrayList<DiscoveredDevice>();   // List of discovered devices that we will ultimately connect to.
    private static ArrayList<BluetoothDevice> pendingDevices = new ArrayList<BluetoothDevice>();        // List of devices connection was requested to.
    /**
     * Records whether the caller currently wants scanning, so that setScanAllowed(false) can undo
     * exactly one request.
     */
    private static AtomicBoolean scanRequested = new AtomicBoolean(false);

    /* Connections with remote bridges */
    private static ConcurrentSkipListMap<String, GattConnection> connections = new ConcurrentSkipListMap<String, GattConnection>();

    /**
     * Guards scanRefCount and scanning across callers of setScanning.
     */
    private static final Object scanLock = new Object();

    /**
     * ScanCallback only exists from API 21, so it is created through a TargetApi method that older
     * platforms never call.
     */
    static
    {
        // Save a handle to the scan callback on newer devices.
        if(SDK_INT >= LOLLIPOP)
        {
            createScanCallback();
        }
    }

    /**
     * Collection of objects for a GATT connection.
     */
    private static class GattConnection
    {
        /**
         * Handle to the GATT object for this connection.
         */
        public BluetoothGatt gatt;

        /**
         * Control point UUIDs for which notifications are enabled on this connection.
         */
        public UUID[] controlUuids;

        public GattConnection()
        {
            // Slot 0 and slot 1 hold the first and second control point UUIDs once their
            // notifications are enabled. Null means not enabled.
            controlUuids = new UUID[2];
        }
    }

    /**
     * Only the first call takes effect. The application context is stored so no Activity is held.
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one.
     */
    static void initialize(Context context, Handler messageHandler)
    {
        if(!initialized)
        {
            initialized         = true;
            contextRef          = new WeakReference<Context>(context.getApplicationContext());
            handlerRef          = new WeakReference<Handler>(messageHandler);
            final BluetoothManager btManager = (BluetoothManager)contextRef.get().getSystemService(Context.BLUETOOTH_SERVICE);
            handler             = new Handler();
            shuttingDown        = false;
            scanAttempts        = 0;
            scanActive          = false;
            connectionIterator  = null;
            bluetoothAdapter    = btManager.getAdapter();
        }
    }

    private static PowerManager.WakeLock wakeLock;

    /**
     * Keeps the CPU awake while state machines run transactions. The wake lock counts: each
     * setHeld(true) is undone by one setHeld(false). Nothing is held before initialize.
     */
    static synchronized void setHeld(boolean held)
    {
        if(wakeLock == null && contextRef != null && contextRef.get() != null)
        {
            PowerManager powerManager = (PowerManager)contextRef.get().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Mesh:PowerLock");
        }

        if(wakeLock != null)
        {
            if(held)
            {
                wakeLock.acquire();
            }
            else if(wakeLock.isHeld())
            {
                wakeLock.release();
            }
        }
    }

    /**
     * Marks shutdown before disconnecting, so disconnect callbacks post MESSAGE_BEARER_STOPPED
     * after the last connection drops instead of reconnecting. With no connections the message is
     * posted at once.
     */
    static void stop()
    {
        shuttingDown = true;

        if(receiverRegistered)
        {
            contextRef.get().unregisterReceiver(stateReceiver);
            receiverRegistered = false;
        }

        if(connections.size() == 0)
        {
            postMessage(handlerRef.get(), MESSAGE_BEARER_STOPPED);
        }
        else
        {
            // Disconnect callbacks do the rest.
            if(pendingConnection != null && pendingConnection.gatt != null)
            {
                pendingConnection.gatt.disconnect();
            }

            for(GattConnection connection : connections.values())
            {
                connection.gatt.disconnect();
            }
        }
    }

    /**
     * Queue a connection, so it can be made once the current connection attempt succeeds or fails.
     * @param device The device to connect to.
     */
    static void queueConnection(BluetoothDevice device)
    {
        // A new connection request ends any shutdown in progress, so its later disconnect is
        // reported normally.
        shuttingDown = false;

        // Check for a pending connection first.
        if(pendingConnection != null && pendingConnection.gatt != null)
        {
            // Only one connectGatt may be outstanding. Queued devices are taken first by
            // connectNextDevice once the current attempt finishes.
            pendingDevices.add(device);
        }
        else
        {
            connectDevice(device, false);
        }
    }

    /**
     * Set the scan listener, which will receive advert packets.
     * @param listener The scan listener.
     */
    static void setScanListener(LeScanCallback listener)
    {
        scanListener = listener;
    }

    /**
     * Start or stop LE scanning.
     * @param enable
     */
    static boolean setScanning(boolean enable)
    {
        synchronized(scanLock)
        {
            if (scanListener != null)
            {
                if (enable)
                {
                    scanRefCount++;

                    /* Only start the scanner if it isn't already running. */
                    if (!scanning)
                    {
                        startLeScan();
                        scanning = true;
                    }
                }
                else
                {
                    /* Don't allow the scan count to drop lower than zero. */
                    if (scanRefCount > 0)
                    {
                        scanRefCount--;
                    }

                    /* Only stop if there's nothing else that wants it running. */
                    if (scanning && scanRefCount == 0)
                    {
                        try
                        {
                            stopLeScan();
                            scanning = false;
                        }
                        catch(NullPointerException e)
                        {
                            /* The scanner couldn't be stopped, so report that the bearer has stopped. */
                            postMessage(handlerRef.get(), MESSAGE_BEARER_STOPPED);
                        }
                    }
                } // enable
            }

            return scanning;
        }
    }

    /**
     * Start scanning for devices. Calls the appropriate method based on
     * the API level detected at runtime.
     */
    private static void startLeScan()
    {
        if(bluetoothAdapter.isEnabled())
        {
            if(SDK_INT < LOLLIPOP)
            {
                //noinspection deprecation
                bluetoothAdapter.startLeScan(leScanCallback);
            }
            else
            {
                bluetoothAdapter.getBluetoothLeScanner().startScan((android.bluetooth.le.ScanCallback)scanCallback);
            }
        }
    }

    /**
     * Stop scanning. Called appropriately for the platform version.
     */
    private static void stopLeScan()
    {
        if(SDK_INT < LOLLIPOP)
        {
            //noinspection deprecation
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
        else
        {
            bluetoothAdapter.getBluetoothLeScanner().stopScan((android.bluetooth.le.ScanCallback)scanCallback);
        }
    }

    /**
     * Callback for scans on Android versions prior to API level 21.
     */
    private static BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        // Only used below API 21. scanListener must be set before scanning starts.
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            scanListener.onLeScan(device, rssi, scanRecord);
        }
    };

    @TargetApi(LOLLIPOP)
    private static void createScanCallback()
    {
        scanCallback = new ScanCallback()
        {
            @Override
            public void onScanResult(int callbackType, ScanResult result)
            {
                // Results with no scan record are dropped, because the listener expects the raw
                // advert bytes.
                if(result.getScanRecord() != null)
                {
                    scanListener.onLeScan(result.getDevice(),
                                          result.getRssi(),
                                          result.getScanRecord().getBytes());
                }
            }

            @Override
            public void onScanFailed(int errorCode)
            {
                // Only application registration failures are retried. scanning is cleared so the
                // next start really restarts the scanner. Removing the task first keeps at most
                // one retry pending.
                if(errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED)
                {
                    scanning = false;
                    handler.removeCallbacks(retryScanTask);
                    handler.postDelayed(retryScanTask, SCAN_RETRY_DELAY);
                }
            }
        };
    }

    static Runnable retryScanTask = new Runnable()
    {
        @Override
        public void run()
        {
            startScanPeriod();
        }
    };

    /**
     * Request or cancel scanning, if scanning is allowed.
     * @param start true to begin scanning, false to stop
     */
    static void requestScan(boolean start)
    {
        if(scanAllowed)
        {
            // The flag is recorded before the scanner is touched, so setScanAllowed(false) sees a
            // request made here.
            scanRequested.set(start);
            setScanning(start);
        }
    }

    /**
     * Enable or disable notifications on the control points of the connected bridges.
     * Received data is only processed while notifications are enabled.
     * @param enable true to enable notifications, false to disable
     */
    static void setNotifyMode(boolean enable)
    {
        // Nothing happens when the mode is unchanged. With no connections, only the flag changes,
        // and new connections pick it up in onServicesDiscovered.
        if(enable != notifyMode)
        {
            notifyMode = enable;

            // Update notification state if connected.
            if(connections.size() != 0)
            {
                // A fresh iterator is needed for each toggle. updateNotifications consumes it
                // across descriptor write callbacks.
                connectionIterator = connections.values().iterator();
                updateNotifications(enable);
            }
        }
    }

    /**
     * Iterate over the connection list and enable or disable notifications on control points
     */
    private static void updateNotifications(boolean enable)
    {
        if(connectionIterator != null)
        {
            if(enable)
            {
                // Both slots are cleared first so they record only what this pass enables.
                currentConnection = connectionIterator.next();
                currentConnection.controlUuids[0] = null;
                currentConnection.controlUuids[1] = null;
                enableNotifications(currentConnection.gatt, getCharacteristicUuid(0));
            }
            else
            {
                while (connectionIterator.hasNext())
                {
                    currentConnection = connectionIterator.next();

                    if (currentConnection.controlUuids[0] != null)
                    {
                        // There was a control point on this connection
                        disableNotifications(currentConnection.gatt, currentConnection.controlUuids[0]);
                        return; // Carry on in response to onDescriptorWrite()
                    }
                    else if(currentConnection.controlUuids[1] != null)
                    {
                        disableNotifications(currentConnection.gatt, currentConnection.controlUuids[1]);
                        return; // Carry on in response to onDescriptorWrite()
                    }
                }
            }
        }
    }

    /**
     * Allow or disallow scanning. Disallowing it stops a requested scan.
     * @param scanAllowed True to allow scanning, false to stop scans and prevent more from starting.
     */
    static void setScanAllowed(boolean scanAllowed)
    {
        // Nothing happens when the value is unchanged. getAndSet clears the request so the disable
        // happens once.
        if(scanAllowed != PowerLock.scanAllowed)
        {
            PowerLock.scanAllowed = scanAllowed;

            if(!scanAllowed && scanRequested.getAndSet(false))
            {
                setScanning(false);
            }
        }
    }

    /**
     * Packets are dropped silently while no bridge is connected.
     */
    static void sendMeshPacket(byte[] packet, int ugid)
    {
        if (connections.size() > 0)
        {
            writePacket(packet, ugid);
        }
    }

    /**
     * Wrap the data in an MTL packet and hand it on for processing.
     * @param packet
     * @param ugid
     */
    static void writePacket(byte[] packet, int ugid)
    {
        if (packet != null)
        {
            dispatch(new Packet(Packet.PacketType.MTL, packet, ugid));
        }
    }

    /**
     * Hand a packet to the session for processing.
     * @param packet
     */
    static void dispatch(Packet packet)
    {
        Session.getInstance().handlePacket(packet);
    }

    /**
     * Synchronized on the class, like scanEndTask, so discoveredDevices is not changed while the
     * scan period ends.
     */
    static synchronized void onScanResult2(DiscoveredDevice device)
    {
        if(scanActive)
        {
            // Fast path: with a single connection wanted, no address filter, and RSSI of -55 or
            // higher (for example -50, but not -60), the scan is cut short and this device is
            // connected at once.
            if((maxConnections == 1) && (filterAddress == null) && (device.getRssi() >= -55))
            {
                // Only one connection is wanted and this advert's signal is above the RSSI
                // threshold, so stop the scan immediately and connect to this device.

                handler.removeCallbacks(scanEndTask);
                scanActive = false;
                setScanning(false);
                connectDevice(device.getDevice(), true);
            }
            else
            {
                // Ensure no dupes by checking the address.
                for(DiscoveredDevice thisDevice: discoveredDevices)
                {
                    // A device is kept once per scan period, keyed by address. Later adverts from
                    // the same device are ignored.
                    if(thisDevice.getDevice().getAddress().compareTo(device.getDevice().getAddress()) == 0)
                    {
                        return;
                    }
                }

                if(filterAddress == null || device.getDevice().getAddress().equalsIgnoreCase(filterAddress))
                {
                    discoveredDevices.add(device);
                }
            }
        }
    }

    /**
     * Connect to the next thing in the queue if possible.
     */
    private static void connectNextDevice()
    {
        // Explicitly queued devices take priority. Discovered devices are only tried while under
        // maxConnections and while the adapter is on.
        boolean rescheduleScan = false;

        if(pendingDevices.size() > 0)
        {
            BluetoothDevice device = pendingDevices.remove(0);
            connectDevice(device, false);
        }
        else if(receiverRegistered && connections.size() < maxConnections && bluetoothAdapter != null && bluetoothAdapter.isEnabled())
        {
            // Pull devices off the list until we find one to connect to or run out.
            while(true)
            {
                if(!discoveredDevices.isEmpty())
                {
                    DiscoveredDevice device = discoveredDevices.remove(0);

                    // The timestamp is in elapsed-realtime nanoseconds. Dividing by 1000000 gives
                    // milliseconds, to compare with MAX_BLINK_INTERVAL.
                    long elapsedMs = (SystemClock.elapsedRealtimeNanos() - device.getTimestamp()) / 1000000;

                    /* Try to connect if this advert hasn't aged out and the device isn't already connected. */
                    if(elapsedMs < MAX_BLINK_INTERVAL)
                    {
                        if(!connections.containsKey(device.getDevice().getAddress()))
                        {
                            connectDevice(device.getDevice(), true);
                            break;
                        }
                    }
                }
                else
                {
                    // The list is exhausted without a connection attempt, so a new scan period is
                    // started to refill it.
                    rescheduleScan = true;
                    break;
                }
            }

            if(rescheduleScan && receiverRegistered)
            {
                startScanPeriod();
            }
        }
    }

    /**
     * connectPending allows one connectGatt at a time. It is released when no attempt starts, on a
     * status 133 failure, on disconnect of the pending connection, or in onGattConnected. When
     * updateTime is false, the
     * connection count is not checked.
     */
    private static void connectDevice(BluetoothDevice device, boolean updateTime)
    {
        if(!connectPending.getAndSet(true))
        {
            boolean started = false;

            // No pending connection. Ensure we don't exceed the connection count, in case commands
            // come in long after discovery has ended.
            if(!updateTime || connections.size() < maxConnections)
            {
                if(device != null && bluetoothAdapter != null && bluetoothAdapter.isEnabled())
                {
                    pendingConnection = new GattConnection();
                    // autoConnect is false, so this is a direct connection attempt. Results arrive
                    // on gattCallback.
                    pendingConnection.gatt = device.connectGatt(contextRef.get(), false, gattCallback);
                    started = pendingConnection.gatt != null;
                }
            }

            if(!started)
            {
                connectPending.set(false);
            }
        }
    }

    private static final AtomicBoolean connectPending = new AtomicBoolean(false);

    /**
     * Each period starts with an empty discovery list. scanEndTask runs after scanDuration
     * milliseconds to evaluate what was found.
     */
    private static void startScanPeriod()
    {
        if(bluetoothAdapter != null && bluetoothAdapter.isEnabled())
        {
            scanAttempts++;
            discoveredDevices.clear();

            // The end-of-scan callback.
            handler.postDelayed(scanEndTask, scanDuration);

            scanActive = true;
            setScanning(true);
        }
    }

    /**
     * Task run when scanning ends.
     */
    private static Runnable scanEndTask = new Runnable()
    {
        // Found devices are sorted strongest first and connected to. With no devices, either
        // MESSAGE_DISCOVERY_ENDED is posted once maxScanAttempts is reached, or a new period
        // starts after restartDelay.
        public void run()
        {
            synchronized (PowerLock.class)
            {
                scanActive = false;
                setScanning(false);

                if(!discoveredDevices.isEmpty())
                {
                    /* Found a device. Reset the connection attempt count. */
                    scanAttempts = 0;

                    // sort list based upon rssi - highest rssi device first.
                    Collections.sort(discoveredDevices, rssiComparator);
                    connectNextDevice();
                }
                else if(maxScanAttempts != 0 && scanAttempts >= maxScanAttempts)
                {
                    /* Out of scan attempts, give up and let the caller decide what to do. */
                    Bundle bundle = new Bundle();
                    bundle.putInt("NUMCONNECTIONS", connections.size());
                    postMessageWithData(handlerRef.get(), MESSAGE_DISCOVERY_ENDED, bundle);
                }
                else
                {
                    handler.postDelayed(restartScanTask, restartDelay);
                }
            }
        }
    };

    private static Runnable restartScanTask = new Runnable()
    {
        public void run()
        {
            startScanPeriod();
        }
    };

    /**
     * Comparator that puts devices in descending order of RSSI, so that the device with the
     * highest RSSI is first in the list.
     */
    private static Comparator<DiscoveredDevice> rssiComparator = new Comparator<DiscoveredDevice>()
    {
        @Override
        public int compare(DiscoveredDevice device1, DiscoveredDevice device2)
        {
            // Arguments are reversed for descending order. For example, -40 sorts before -70.
            return Integer.valueOf(device2.getRssi()).compareTo(device1.getRssi());
        }
    };

    /**
     * Callback for GATT operations relating to the connection(s).
     */
    private static BluetoothGattCallback gattCallback = new BluetoothGattCallback()
    {
        /**
         * Check if the pending connection refers to the specified device address.
         * @param address The address to check against, as a string.
         * @return True if the pending connection refers to the same device as the address specified, otherwise false.
         */
        private boolean deviceMatches(String address)
        {
            // True only when a pending connection exists and its device has this address.
            boolean matches = pendingConnection !=  null && pendingConnection.gatt != null && pendingConnection.gatt.getDevice().getAddress().compareTo(address) == 0;
            return matches;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
        {
            String address = gatt.getDevice().getAddress();
            boolean isPendingOrCurrent = deviceMatches(address);

            // Status 133 on the pending device ends that attempt. Clearing the flag lets another
            // connectGatt start.
            if(status == 133 && isPendingOrCurrent)
            {
                // The connection attempt failed, so allow a new one.
                connectPending.set(false);
            }

            switch(newState)
            {
                case BluetoothProfile.STATE_DISCONNECTED:
                    // When the adapter is off or nothing is connected, the disconnect of a device
                    // other than the pending one is only reported. Otherwise the matching pending
                    // or established GATT is closed and removed below.
                    if(status != 133 && !isPendingOrCurrent && (!bluetoothAdapter.isEnabled() || connections.size() == 0))
                    {
                        Bundle bundle = new Bundle();
                        bundle.putString("DEVICEADDRESS", address);
                        bundle.putInt("NUMCONNECTIONS", connections.size());
                        postMessageWithData(handlerRef.get(), MESSAGE_DEVICE_DISCONNECTED, bundle);
                    }
                    else
                    {
                        boolean disconnected = false;

                        if(isPendingOrCurrent)
                        {
                            pendingConnection.gatt.close();
                            pendingConnection = null;
                            connectPending.set(false);
                            disconnected = true;
                        }

                        BluetoothGatt connectedGatt = null;
                        if(connections.get(address) != null)
                        {
                            connectedGatt = connections.get(address).gatt;
                        }

                        if(connectedGatt != null)
                        {
                            connections.remove(address);
                            connectedGatt.close();
                            disconnected = true;
                        }

                        if(disconnected)
                        {
                            // During shutdown, individual disconnects are not reported. Only the
                            // final MESSAGE_BEARER_STOPPED is posted.
                            if(!shuttingDown)
                            {
                                Bundle bundle = new Bundle();
                                bundle.putString("DEVICEADDRESS", address);
                                bundle.putInt("NUMCONNECTIONS", connections.size());
                                postMessageWithData(handlerRef.get(), MESSAGE_DEVICE_DISCONNECTED, bundle);
                            }

                            // Fill the void with a connection from the pending queue.
                            if(connections.size() == 0)
                            {
                                if(shuttingDown)
                                {
                                    // All connections dropped after stop() was called.
                                    postMessage(handlerRef.get(), MESSAGE_BEARER_STOPPED);
                                }
                                else
                                {
                                    connectNextDevice();
                                }
                            }
                            else if(!shuttingDown)
                            {
                                connectNextDevice();
                            }
                        }

                    }

                    break;

                case BluetoothProfile.STATE_CONNECTED:
                    // Only the pending connection is taken further. Services must be discovered
                    // before notifications can be enabled.
                    if(isPendingOrCurrent)
                    {
                        // Pending connection established; start service discovery and wait for the callback.

                        pendingConnection.gatt.discoverServices();
                    }
                    break;

                default:
                    Log.w("Mesh:LeBearer", "Unexpected BLE state change.");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status)
        {
            // Getting here implies a pending connection.

            if(pendingConnection != null && pendingConnection.gatt != null && pendingConnection.gatt.getDevice().getAddress().compareTo(gatt.getDevice().getAddress()) == 0)
            {
                BluetoothGattService service = pendingConnection.gatt.getService(PowerLock.meshServiceUuid.getUuid());

                if(status == BluetoothGatt.GATT_SUCCESS && service != null)
                {
                    // Found this service. Enable notifications (this takes two chained calls, one for each
                    // characteristic, and the chaining occurs in the onDescriptorWrite callback).

                    // Use the presence of the primary control characteristic to pick the UUID scheme.
                    hasAltCharacteristics = service.getCharacteristic(primaryControlUuid) != null;

                    if(notifyMode)
                    {
                        enableNotifications(pendingConnection.gatt, getCharacteristicUuid(0));
                    }
                    else
                    {
                        // Set the new connection up manually as we have nothing to do on it.
                        onGattConnected();
                    }
                }
                else
                {
                    // Service discovery error or mesh service invalid.
                    pendingConnection.gatt.disconnect();
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status)
        {
            // A new connection being set up takes precedence. Otherwise the callback belongs to
            // the connection being updated by updateNotifications.
            GattConnection connection = (pendingConnection != null) ? pendingConnection : currentConnection;
            boolean matchesPendingOrCurrent = (connection != null && connection.gatt != null && connection.gatt.getDevice().getAddress().compareTo(gatt.getDevice().getAddress()) == 0);

            if(matchesPendingOrCurrent)
            {
                // We're configuring this connection.

                if(Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
                {
                    BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();

                    if (status == BluetoothGatt.GATT_SUCCESS)
                    {
                        // Notifications have been enabled on a control point.

                        if (characteristic.getUuid().compareTo(getCharacteristicUuid(0)) == 0)
                        {
                            // Enable control point 2 notifications if we're notified of the first.
                            connection.controlUuids[0] = characteristic.getUuid();
                            // The second descriptor write is only started after the first
                            // completes, since a GATT connection accepts one outstanding operation
                            // at a time.
                            enableNotifications(connection.gatt, getCharacteristicUuid(1));
                        }
                        else if (descriptor.getCharacteristic().getUuid().compareTo(getCharacteristicUuid(1)) == 0)
                        {
                            // Registered both so flag it up as a valid, registered connection.
                            connection.controlUuids[1] = characteristic.getUuid();

                            // A new connection is registered once both control points notify.
                            // During a notify-mode toggle, the next connection in the iterator is
                            // handled instead.
                            if (pendingConnection != null)
                            {
                                onGattConnected();
                            }
                            else if(connectionIterator != null && connectionIterator.hasNext()) // Recurse
                            {
                                updateNotifications(true);
                            }
                        }
                    }
                    else
                    {
                        // Failing to enable notifications drops the connection. The disconnect
                        // callback then cleans up and moves on.
                        connection.gatt.disconnect();
                    }
                }
                else if(Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))
                {
                    // Notifications have been disabled on a characteristic. Make sure both
                    // notifications are disabled before moving on to the next connection.

                    boolean checkedBoth = true;

                    if(status == BluetoothGatt.GATT_SUCCESS)
                    {
                        if (descriptor.getCharacteristic().getUuid().compareTo(getCharacteristicUuid(0)) == 0 )
                        {
                            connection.controlUuids[0] = null;

                            // Disable control point 2 notifications if we're notified of the first.
                            if(connection.controlUuids[1] != null)
                            {
                                disableNotifications(connection.gatt, getCharacteristicUuid(1));
                                checkedBoth = false;
                            }
                        }
                        else if(descriptor.getCharacteristic().getUuid().compareTo(getCharacteristicUuid(1)) == 0 )
                        {
                            connection.controlUuids[1] = null;

                            // Disable control point 1 notifications if we're notified of the second.
                            if(connection.controlUuids[0] != null)
                            {
                                disableNotifications(connection.gatt, getCharacteristicUuid(0));
                                checkedBoth = false;
                            }
                        }

                        // Only when neither slot is still set does the walk move on to the next
                        // connection.
                        if(checkedBoth)
                        {
                            updateNotifications(false);
                        }
                    }
                    else
                    {
                        Log.e("Mesh:LeBearer", "Failed to disable notifications for " + gatt.getDevice().getAddress());
                    }
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic)
        {
            if(notifyMode)
            {
                // The primary data characteristic ends an exchange. A secondary value received
                // earlier is joined in front of it. For example, 20 pending bytes plus a 13-byte
                // value give a 33-byte packet.
                if (characteristic.getUuid().compareTo(primaryDataUuid) == 0)
                {
                    // Process everything we've got for this exchange, then clear the state
                    if (pendingBytes == null)
                    {
                        // Our first packet in this exchange.
                        pendingBytes = characteristic.getValue();
                        writePacket(pendingBytes, 0);
                        pendingBytes = null;
                    }
                    else
                    {
                        byte[] packet = characteristic.getValue();

                        if (packet != null)
                        {
                            // Combine arrays.
                            byte[] both = new byte[pendingBytes.length + packet.length];
                            System.arraycopy(pendingBytes, 0, both, 0, pendingBytes.length);
                            System.arraycopy(packet, 0, both, pendingBytes.length, packet.length);
                            writePacket(both, 0);
                        }
                        else
                        {
                            // No new data; process what we already have.
                            writePacket(pendingBytes, 0);
                        }

                        pendingBytes = null;
                    }
                }
                else if(characteristic.getUuid().compareTo(secondaryDataUuid) == 0)
                {
                    // If this is the first packet and there hasn't been a first yet, set pending bytes
                    if(pendingBytes == null)
                    {
                        // Only the first secondary value of an exchange is kept. Later ones are
                        // ignored until the primary part arrives.
                        pendingBytes = characteristic.getValue();
                    }
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        {
            if(currentWrite != null)
            {
                // The write completed, so its timeout must not advance the queue as well.
                handler.removeCallbacks(writeTimeoutTask);

                if(status == BluetoothGatt.GATT_SUCCESS)
                {
                    currentWrite.ackCount++;
                }

                // Each stage is first offered to every connected bridge. Only after the last
                // bridge is it retried up to 3 times if no bridge acknowledged, then finished or
                // moved to stage 1.
                if(!advanceConnection(currentWrite))
                {
                    if(currentWrite.ackCount == 0)
                    {
                        if(!retryWrite(currentWrite))
                        {
                            // Give up on this packet and notify no connection.
                            PowerLock.dequeueWrite();
                            postMessage(handlerRef.get(), MESSAGE_NO_CONNECTION);
                        }
                    }
                    else if(currentWrite.stage == 1)
                    {
                        PowerLock.dequeueWrite();
                    }
                    else
                    {
                        // Advance to stage 1.
                        ++currentWrite.stage;
                        sendWrite(currentWrite);
                    }
                }
            }
            else
            {
                dequeueWrite();
            }
        }
    };

    private static final BroadcastReceiver stateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);

                switch(state)
                {
                    case BluetoothAdapter.STATE_ON:
                        // Lets the next off transition post MESSAGE_BLUETOOTH_OFF again.
                        offNotified.compareAndSet(true, false);

                        if(bluetoothAdapter != null)
                        {
                            if(receiverRegistered && bluetoothAdapter.isEnabled())
                            {
                                startScanPeriod();
                            }
                        }
                        else
                        {
                            Log.e("Mesh:LeBearer", "Failed to get Bluetooth adapter object!");
                        }
                        break;

                    case BluetoothAdapter.STATE_OFF:
                        scanning = false;
                        scanActive = false;
                        if(pendingConnection != null && pendingConnection.gatt != null)
                        {
                            pendingConnection.gatt.close();
                        }
                        pendingConnection = null;
                        connectPending.set(false);
                        currentConnection = null;
                        for(GattConnection connection : connections.values())
                        {
                            connection.gatt.close();
                        }
                        connections.clear();
                        // Removes every pending task: scan end, scan restart, scan retry and write
                        // timeout. None of them may run against the cleared state.
                        handler.removeCallbacksAndMessages(null);
                        currentWrite = null;
                        onBluetoothOff();
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Sets local notification routing and then writes the CCCD. The outcome arrives in
     * onDescriptorWrite.
     */
    private static void enableNotifications(BluetoothGatt gatt, UUID uuid)
    {
        BluetoothGattService meshService = gatt.getService(meshServiceUuid.getUuid());
        BluetoothGattCharacteristic characteristic = meshService.getCharacteristic(uuid);
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(cccdUuid);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    private static void disableNotifications(BluetoothGatt gatt, UUID uuid)
    {
        BluetoothGattService meshService = gatt.getService(PowerLock.meshServiceUuid.getUuid());
        BluetoothGattCharacteristic characteristic = meshService.getCharacteristic(uuid);
        gatt.setCharacteristicNotification(characteristic, false);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(cccdUuid);
        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * Requires pendingConnection and its gatt to be set. The connection is added to the map before
     * reporting, so NUMCONNECTIONS includes it.
     */
    private static void onGattConnected()
    {
        String address = pendingConnection.gatt.getDevice().getAddress();
        connections.put(address, pendingConnection);
        pendingConnection = null; // The connection is no longer pending.

        Bundle bundle = new Bundle();
        bundle.putString("DEVICEADDRESS", address);
        bundle.putInt("NUMCONNECTIONS", connections.size());
        postMessageWithData(handlerRef.get(), MESSAGE_DEVICE_CONNECTED, bundle);

        // Release the atomic boolean.
        connectPending.set(false);

        // connectPending has to be released first, or connectDevice would refuse the next
        // connection.
        connectNextDevice();
    }

    private static void onBluetoothOff()
    {
        // Posts at most once per off period, and only while the receiver is registered and the
        // adapter is really off.
        if(offNotified.compareAndSet(false, true) && receiverRegistered)
        {
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled())
            {
                postMessage(handlerRef.get(), MESSAGE_BLUETOOTH_OFF);
            }
        }
    }

    /**
     * Get the correct UUID(s) for control points based on whether this is
     * one of the newer control points or not.
     * @param index For old-style implementations, 0 and 1 return the primary and secondary data UUIDs. For new-style implementations, 0 and 1 return primary and secondary control UUIDs.
     * @return UUID for the specified control point given the scheme.
     */
    private static UUID getCharacteristicUuid(int index)
    {
        // Any index other than 0 or 1 returns null.
        if(hasAltCharacteristics)
        {
            if (index == 0)
            {
                return primaryControlUuid;
            }
            else if(index == 1)
            {
                return secondaryControlUuid;
            }
        }
        else
        {
            if (index == 0)
            {
                return primaryDataUuid;
            }
            else if (index == 1)
            {
                return secondaryDataUuid;
            }
        }

        return null;
    }

    private static void postMessage(Handler handler, int msg)
    {
        // The host handler is weakly held and may be gone. In that case the message is dropped.
        if(handler != null)
        {
            Message.obtain(handler, msg).sendToTarget();
        }
    }

    private static void postMessageWithData(Handler handler, int msg, Bundle bundle)
    {
        if(handler != null)
        {
            Message message = Message.obtain(handler, msg);
            message.setData(bundle);
            message.sendToTarget();
        }
    }

    /********
     * API *
     ******/

    public static void writePacket(final byte[] data)
    {
        if(connections.size() == 0)
        {
            return;
        }

        if(data.length > 40)
        {
            Log.e("Mesh:LeBearer", "Packet too long for this bearer. Dropped.");
        }
        else
        {
            PendingWrite write = null;

            if(data.length <= 20)
            {
                // Fits in a single write.
                write = new PendingWrite(data, null);
            }
            else
            {
                // Split into a 20-byte first chunk and the remainder.
                byte[] chunk0 = new byte[20];
                System.arraycopy(data, 0, chunk0, 0, chunk0.length);
                byte[] chunk1 = new byte[data.length - 20];
                System.arraycopy(data, 20, chunk1, 0, chunk1.length);
                write = new PendingWrite(chunk0, chunk1);
            }

            if(currentWrite == null)
            {
                // No packet in progress.
                currentWrite = write;
                sendWrite(currentWrite);
            }
            else
            {
                writeQueue.add(write);
            }
        }
    }

    /**
     * Makes the next queued write current and sends it. An empty queue leaves currentWrite null,
     * so the next writePacket sends at once.
     */
    private static void dequeueWrite()
    {
        currentWrite = writeQueue.poll();

        if(currentWrite != null)
        {
            sendWrite(currentWrite);
        }
    }

    /**
     * Write the chunk for the current stage of a pending write to a bridge.
     * @param write
     */
    public static void sendWrite(PendingWrite write)
    {
        // Pick out the data for the current stage and the control point to write it to.

        int connectionIndex = 0;
        byte[] chunk = new byte[0];
        int pointIndex = 1;

        if(write.stage == 0)
        {
            chunk = write.chunks[0];

            // The first control point is used with the new characteristics or when there is only one chunk.
            if((hasAltCharacteristics) || write.chunks[1] == null)
            {
                pointIndex = 0;
            }
        }
        else if(write.stage == 1)
        {
            if(write.chunks[1] == null)
            {
                // Under the newer scheme, a single 20-byte chunk is followed by a zero-length
                // write to the second control point. Any other single-chunk write is finished
                // here.
                if(!hasAltCharacteristics || write.chunks[0].length != 20)
                {
                    dequeueWrite();
                    return;
                }
            }
            else
            {
                chunk = write.chunks[1];

                if(!hasAltCharacteristics)
                {
                    pointIndex = 0;
                }
            }
        }
        else
        {
            pointIndex = 0;
        }

        // Find the bridge connection to send to.

        BluetoothGatt targetConnection = null;

        // Connections are visited in ascending address order, because the map is sorted by its
        // address keys.
        Iterator<GattConnection> targetAddressIterator = connections.values().iterator();

        for(; connectionIndex <= write.hopIndex && connectionIndex < connections.values().size(); connectionIndex++)
        {
            targetConnection = targetAddressIterator.next().gatt;

            if(targetConnection != null)
            {
                break;
            }
        }

        if(targetConnection != null)
        {
            // If no completion arrives within 5000 ms, the queue advances without any message to
            // the host.
            handler.postDelayed(writeTimeoutTask, 5000); // Give up on the write if it doesn't complete in time.

            if(!writeControlPoint(targetConnection, chunk, pointIndex))
            {
                // Notify user and give up on this write operation.
                postMessage(handlerRef.get(), MESSAGE_NO_CONNECTION);
                handler.removeCallbacks(writeTimeoutTask);
                dequeueWrite();
            }
        }
    }

    private static boolean writeControlPoint(BluetoothGatt connection, byte[] value, int pointIndex)
    {
        // Index 0 and index 1 are the only control points. Any other value throws rather than
        // writing to a null characteristic.
        if(pointIndex < 0 || pointIndex > 1)
        {
            throw new IndexOutOfBoundsException("Control point index must be 0 or 1");
        }

        if(connection != null)
        {
            BluetoothGattService service = connection.getService(meshServiceUuid.getUuid());

            if(service != null)
            {
                BluetoothGattCharacteristic controlPoint = service.getCharacteristic(getCharacteristicUuid(pointIndex));

                if(controlPoint != null)
                {
                    // We have the control point. Copy over the packet and attempt to write it.
                    controlPoint.setValue(value);
                    // Returns false when the platform refuses to start the write. In that case no
                    // onCharacteristicWrite follows.
                    return connection.writeCharacteristic(controlPoint);
                }
            }
        }

        return false;
    }

    /**
     * Runs when a write times out. This just advances the queue.
     */
    private static Runnable writeTimeoutTask = new Runnable()
    {
        @Override
        public void run()
        {
            dequeueWrite();
        }
    };

    /* Queue for outstanding write operations */
    private static ConcurrentLinkedQueue<PendingWrite> writeQueue = new ConcurrentLinkedQueue<PendingWrite>();

    /**
     * Advance the connection index within a write.
     * @param write PendingWrite instance to advance.
     * @return True if a write was initiated on a new outbound connection.
     */
    private static boolean advanceConnection(PendingWrite write)
    {
        // More bridges remain after hopIndex, so the write is repeated on the next bridge.
        if(write.hopIndex < (connections.values().size() - 1))
        {
            // Retry for the current stage but on a different connection.
            ++write.hopIndex;

            try
            {
                // Blocks the calling callback thread for 100 ms before the next write. An
                // interrupt is ignored.
                Thread.sleep(100);
            }
            catch(Exception ex)
            {
                // Ignored; the write goes ahead regardless.
            }

            sendWrite(write);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Retry a write via the current bridge. The write is started if there are fewer than
     * three attempts on it.
     * @param write
     * @return True if the write was restarted, otherwise false.
     */
    private static boolean retryWrite(PendingWrite write)
    {
        // Allows 3 retries after the first attempt, so 4 sends in total. After that the caller
        // drops the packet and posts MESSAGE_NO_CONNECTION.
        if(write.retryCount < 3)
        {
            ++write.retryCount;
            sendWrite(write);
            return true;
        }
        else
        {
            Log.e("Mesh:LeBearer", "Failed to write to bridge. Packet not sent!");
            return false;
        }
    }
}
