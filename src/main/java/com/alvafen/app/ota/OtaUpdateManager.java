/*
 * Drives a firmware update over one GATT connection, with the pieces used in a fixed order:
 * connect, then the application service reads the version and CS block and switches the device to
 * its bootloader, and then the bootloader service takes the merged image chunk by chunk. Public
 * methods only put requests on a single queue. processNext starts the next request once the GATT
 * callback for the current one has arrived. Results travel as handler messages to
 * OtaMessageHandler and ConnectionHandler, which decide the next call. Progress is shared between
 * those handlers and this class through the static State machine and the flags here.
 */
package com.alvafen.app.ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import com.alvafen.app.logger.AviOnLogger;
import com.calterex.btsmart.BtSmartService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Runs an over-the-air update of a device's firmware over GATT. Every request goes through one
 * queue, because a GATT connection serves one request at a time. Its results are handed, as
 * messages carrying the request id ("CLIENTREQUESTID") and the value read ("CVALUE"), to
 * OtaMessageHandler; connection, discovery and bond events go to ConnectionHandler. Both then call
 * back the listener given to connect and drive the next step through this manager.
 * <p>
 * The device runs either its application (which can hand over its CS keys and switch to the
 * bootloader) or its bootloader (which takes the new image in chunks on the data transfer
 * characteristic, under the transfer control characteristic).
 */
public class OtaUpdateManager {

    private static final String TAG = "OtaUpdateManager";

    /** A user key configuration on the external storage replaces the bundled one. */
    public static final String USER_KEYS_CONFIGURATION = Environment
            .getExternalStorageDirectory().getPath() + "/avion/userkey.xml";

    /** The secret shared with the bootloader, with which its challenge is answered (AES). */
    static final byte[] mSharedSecretKeySdk = new byte[16];

    // Request ids, as OtaMessageHandler reads them.
    private static final int REQUEST_READ_CS_KEY_BT_ADDRESS = 3;
    private static final int REQUEST_ENABLE_OTA_MODE = 7;
    private static final int REQUEST_READ_DATA_TRANSFER = 9;
    private static final int REQUEST_WRITE_DATA_TRANSFER = 10;
    private static final int REQUEST_READ_BOOTLOADER_VERSION = 11;
    private static final int REQUEST_SET_CURRENT_APP = 12;
    private static final int REQUEST_GET_APPLICATION_ONCHIP = 13;
    private static final int REQUEST_SET_TRANSFER_CONTROL_IN_PROGRESS = 15;
    private static final int REQUEST_WRITE_IMAGE_CHUNK = 16;
    private static final int REQUEST_SET_TRANSFER_COMPLETE = 17;
    private static final int REQUEST_ABORT_DATA_TRANSFER = 19;
    private static final int REQUEST_READ_CS_BLOCK = 20;
    private static final int REQUEST_READ_TRANSFER_CONTROL_STATUS = 25;
    private static final int REQUEST_READ_BL_SOFTWARE_VERSION = 27;
    private static final int REQUEST_READ_CSR_OTA_VERSION = 28;
    private static final int REQUEST_READ_DEVICE_SOFTWARE_VERSION = 29;
    private static final int REQUEST_READ_AUTHENTICATED_CHARACTERISTIC = 30;
    /**
     * Zero stands for a result that belongs to no request; sendOtaMessage then leaves
     * CLIENTREQUESTID out of the bundle, and notify and indicate requests carry it.
     */
    private static final int NO_REQUEST = 0;

    // Messages to OtaMessageHandler.
    private static final int MESSAGE_CHARACTERISTIC_VALUE = 4;
    private static final int MESSAGE_REQUEST_FAILED = 5;
    private static final int MESSAGE_WRITE_SUCCESS = 11;
    private static final int MESSAGE_NULL_SERVICE = 15;

    // Messages to ConnectionHandler.
    private static final int MESSAGE_SERVICES_DISCOVERED = 2;
    private static final int MESSAGE_DISCONNECTED = 3;
    private static final int MESSAGE_DEVICE_BONDING = 16;
    private static final int MESSAGE_DEVICE_BONDED = 17;
    private static final int MESSAGE_DEVICE_BONDNONE = 18;

    // Values of the transfer control characteristic.
    private static final byte TRANSFER_CONTROL_IN_PROGRESS = 2;
    private static final byte TRANSFER_CONTROL_COMPLETED = 4;
    private static final byte TRANSFER_CONTROL_ABORTED = 6;

    /** The application id that makes the device restart in its bootloader. */
    private static final byte BOOTLOADER_APPLICATION = 0;

    /** Bytes per image chunk: what one write carries with the default MTU. */
    private static final int CHUNK_SIZE = 20;

    /** The build id sits in the first two bytes of the CS block. */
    private static final int BUILD_ID_OFFSET = 0;
    private static final int BUILD_ID_LENGTH = 2;

    // Characteristics of both OTA update services, on the base and after the values of
    // BtSmartService's (which the devices' firmware must match).
    private static final UUID OTAU_VERSION = otauUuid("d026");
    private static final UUID OTAU_CURRENT_APP = otauUuid("d027");
    private static final UUID OTAU_DATA_TRANSFER = otauUuid("d028");
    private static final UUID OTAU_TRANSFER_CONTROL = otauUuid("d029");

    /**
     * Only used to set isMeshDevice when discovery finds this service among the device's services.
     */
    private static final UUID MESH_SERVICE = UUID.fromString("0000fef1-0000-1000-8000-00805f9b34fb");
    private static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Software Revision String characteristic, read from the standard Device
     * Information service above.
     */
    private static final UUID SOFTWARE_REVISION = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    private static final UUID GENERIC_ATTRIBUTE_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    /**
     * The standard Service Changed characteristic of the Generic Attribute service, which
     * indicates when the device's attribute table changes.
     */
    private static final UUID SERVICE_CHANGED = UUID.fromString("00002a05-0000-1000-8000-00805f9b34fb");
    /**
     * The standard client configuration descriptor, written in start to turn notifications or
     * indications on at the device.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Builds the full 128-bit id from a four-digit short id, so "d026" gives
     * "0000d026-d102-11e1-9b23-00025b00a5a5".
     */
    private static UUID otauUuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-d102-11e1-9b23-00025b00a5a5");
    }

    private static OtaUpdateManager instance;

    private final Context context;
    private final ConnectionHandler connectionHandler;
    private final OtaMessageHandler otaMessageHandler;
    private final LinkedList<GattRequest> requests = new LinkedList<>();
    /**
     * The request whose GATT callback is awaited; while it is set, no other request is started,
     * and the read and write callbacks take their request id from it.
     */
    private GattRequest currentRequest;

    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private IOtaMessageListener listener;

    /**
     * Set by connect and cleared by refreshAttribute; onServicesDiscovered passes it on so the
     * connection handler knows a fresh attribute read was asked for.
     */
    private boolean refreshAttributeRequested;
    /**
     * Set by refreshAttribute and passed with each discovery result, so a discovery that follows a
     * refresh is not refreshed again.
     */
    private boolean refreshAttributesDone;
    private boolean isMeshDevice;
    private boolean csBlockSupported;
    private boolean csrOtaVersion;
    private boolean readCskeyFromBootloader;
    private boolean readBootloaderSoftwareVersion;
    private boolean hostValidation;
    /**
     * Tells readNextCsBlock whether a null read state means "not begun" or "all entries read".
     */
    private boolean csBlockReadStarted;
    /** The CS block entry last asked for, so that a second call for it asks nothing more. */
    private State.ReadCsBlockState requestedCsBlockState;

    private List<CskeyItem> cskeyList;
    private final List<CskeyItem> mergedCskeyList = new ArrayList<>();

    /**
     * The image with the CS keys merged in, set by setImageData; null means no transfer is
     * running, and the chunk and progress methods then do nothing.
     */
    private byte[] imageData;
    /**
     * Index of the next chunk to send; only increment, resetSentNum and setImageData change it, so
     * sendNextImageChunk resends the same chunk until increment is called.
     */
    private int sentNum;

    /**
     * Turns system bond broadcasts for the target device into ConnectionHandler messages;
     * broadcasts for other devices, or that arrive before any device is set, are ignored.
     */
    private final BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Addresses are compared without regard to case.
            if (device == null || bondDevice == null || !device.getAddress().equalsIgnoreCase(bondDevice.getAddress())) {
                return;
            }
            // A missing bond state reads as ERROR and matches none of the branches below, so no
            // message is sent.
            int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
            if (bondState == BluetoothDevice.BOND_BONDED) {
                connectionHandler.sendEmptyMessage(MESSAGE_DEVICE_BONDED);
            } else if (bondState == BluetoothDevice.BOND_BONDING) {
                connectionHandler.sendEmptyMessage(MESSAGE_DEVICE_BONDING);
            } else if (bondState == BluetoothDevice.BOND_NONE) {
                connectionHandler.sendEmptyMessage(MESSAGE_DEVICE_BONDNONE);
            }
        }
    };

    private OtaUpdateManager(Context context) {
        // The application context is kept so the manager, a singleton, does not hold on to the
        // activity that created it.
        this.context = context.getApplicationContext();
        connectionHandler = new ConnectionHandler(TAG);
        otaMessageHandler = new OtaMessageHandler(TAG);
        // Registered once per instance and unregistered in destroy.
        context.getApplicationContext().registerReceiver(bondStateReceiver,
                new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
    }

    /**
     * Makes the manager that getInstance returns. Call it on a thread with a looper (the main
     * one), since the connection handler is bound to it.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new OtaUpdateManager(context);
        }
        // The shared State is reset on every call, even when the instance already exists, so each
        // update starts from the initial connection and OTA states with no CS block entry.
        State.setState(State.ConnectionState.STATE_INIT);
        State.setOtaState(State.OtaState.STATE_OTA_IDLE);
        State.setReadCsBlockState(null);
    }

    /** Null before initialize and after destroy. */
    public static synchronized OtaUpdateManager getInstance() {
        return instance;
    }

    public void destroy(Context context) {
        // Closing the connection first drops the request queue, so nothing is started after the
        // receiver is gone.
        disconnect();
        try {
            context.getApplicationContext().unregisterReceiver(bondStateReceiver);
        } catch (IllegalArgumentException e) {
            AviOnLogger.w(TAG, "bond receiver was not registered");
        }
        synchronized (OtaUpdateManager.class) {
            // Only the current singleton is cleared, so destroying an older manager leaves a newer
            // one in place.
            if (instance == this) {
                instance = null;
            }
        }
    }

    public IOtaMessageListener getListener() {
        return listener;
    }

    // ---------------------------------------------------------------- connection

    public void connect(BluetoothDevice device, IOtaMessageListener listener) {
        // The device and listener are kept for the reconnects made without arguments.
        this.device = device;
        this.listener = listener;
        connect(false);
    }

    /** Connects again to the last device. */
    public void connect() {
        connect(false);
    }

    /**
     * Connects again to the last device; with refreshAttribute, the device's attributes are read
     * afresh once connected (its services change when it leaves the bootloader).
     */
    public void connect(boolean refreshAttribute) {
        if (device == null) {
            AviOnLogger.e(TAG, "connect: no target device");
            return;
        }
        // Any earlier connection and its pending requests are dropped first; callbacks still
        // arriving from the old connection are ignored, because they no longer match gatt.
        closeGatt();
        refreshAttributeRequested = refreshAttribute;
        State.setState(State.ConnectionState.STATE_CONNECTING);
        AviOnLogger.i(TAG, "connect " + device.getAddress() + " refresh: " + refreshAttribute);
        // autoConnect is false, so the connection is tried directly and fails, reaching
        // onConnectionStateChange, if the device is out of range.
        gatt = device.connectGatt(context, false, gattCallback);
    }

    public void disconnect() {
        State.setState(State.ConnectionState.STATE_DISCONNECTING);
        closeGatt();
        State.setState(State.ConnectionState.STATE_IDLE);
    }

    private synchronized void closeGatt() {
        // Requests queued for the old connection must not run on the next one.
        requests.clear();
        currentRequest = null;
        if (gatt != null) {
            // disconnect ends the link and close frees the client; after close no further
            // callbacks are expected for this connection.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    public boolean isBonded() {
        return device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    public boolean getIsMeshDevice() {
        return isMeshDevice;
    }

    /** Clears the GATT cache of the connection and discovers the services again. */
    public void refreshAttribute() {
        // Flags are set before discovery so the result it triggers reports a refresh already done
        // and none still asked for.
        refreshAttributeRequested = false;
        refreshAttributesDone = true;
        final BluetoothGatt currentGatt = gatt;
        if (currentGatt == null) {
            return;
        }
        try {
            // refresh is not public API, so it is looked up by reflection; if the lookup or call
            // fails, the services are discovered again without clearing the cache.
            Method refresh = currentGatt.getClass().getMethod("refresh");
            refresh.invoke(currentGatt);
        } catch (Exception e) {
            AviOnLogger.w(TAG, "GATT cache refresh not available: " + e);
        }
        currentGatt.discoverServices();
    }

    public boolean getRefreshAttributesDone() {
        return refreshAttributesDone;
    }

    public void setRefreshAttributesDone(boolean refreshAttributesDone) {
        this.refreshAttributesDone = refreshAttributesDone;
    }

    // ---------------------------------------------------------------- capabilities and settings

    public boolean getCsBlockSupported() {
        return csBlockSupported;
    }

    public void setCsBlockSupported(boolean csBlockSupported) {
        this.csBlockSupported = csBlockSupported;
    }

    public void setCsrOtaVersion(boolean csrOtaVersion) {
        this.csrOtaVersion = csrOtaVersion;
    }

    public boolean getReadCskeyFromBootloader() {
        return readCskeyFromBootloader;
    }

    public void setReadCskeyFromBootloader(boolean readCskeyFromBootloader) {
        this.readCskeyFromBootloader = readCskeyFromBootloader;
    }

    public boolean getBootloaderSoftwareVersionSupported() {
        return readBootloaderSoftwareVersion;
    }

    public void setReadBootloaderSoftwareVersion(boolean readBootloaderSoftwareVersion) {
        this.readBootloaderSoftwareVersion = readBootloaderSoftwareVersion;
    }

    public boolean getHostValidation() {
        return hostValidation;
    }

    public void setHostValidation(boolean hostValidation) {
        this.hostValidation = hostValidation;
    }

    // ---------------------------------------------------------------- application service

    /** The device's software version, and the OTA version where the device has it. */
    public void getSoftwareVersion() {
        // The standard revision read is optional, so a device without it gets no failure message.
        enqueue(GattRequest.read(DEVICE_INFORMATION_SERVICE, SOFTWARE_REVISION, REQUEST_READ_DEVICE_SOFTWARE_VERSION, true));
        // The CSR OTA version is only asked for once setCsrOtaVersion(true) has been called.
        if (csrOtaVersion) {
            enqueue(GattRequest.read(applicationService(), BtSmartService.BtSmartUuid.OTAU_CSR_OTA_VERSION.getUuid(), REQUEST_READ_CSR_OTA_VERSION, false));
        }
    }

    /** Reading the current application needs an authenticated link, so it starts the pairing. */
    public void readAuthenticatedCharacteristicInApp() {
        enqueue(GattRequest.read(applicationService(), OTAU_CURRENT_APP, REQUEST_GET_APPLICATION_ONCHIP, false));
    }

    public void registerServiceChangedIndication() {
        enqueue(GattRequest.indicate(GENERIC_ATTRIBUTE_SERVICE, SERVICE_CHANGED));
    }

    public void registerDataTransferNotification(UUID service) {
        enqueue(GattRequest.notify(service, OTAU_DATA_TRANSFER));
    }

    /** Asks the application for one CS key; the device sends it on the data transfer characteristic. */
    public void readCSKeys(int requestId, int keyId) {
        // The key id is sent as one byte, so ids above 255 lose their high bits.
        enqueue(GattRequest.write(applicationService(), BtSmartService.BtSmartUuid.OTAU_APPLICATION_READCSKEY.getUuid(), new byte[]{(byte) keyId}, requestId));
    }

    /** Restarts the device in its bootloader. */
    public void enableOTAMode() {
        enqueue(GattRequest.write(applicationService(), OTAU_CURRENT_APP, new byte[]{BOOTLOADER_APPLICATION}, REQUEST_ENABLE_OTA_MODE));
    }

    public List<CskeyItem> getCskeyList() {
        return cskeyList;
    }

    public void setCskeyList(List<CskeyItem> cskeyList) {
        this.cskeyList = cskeyList;
    }

    public void addMergedCskeyItem(CskeyItem cskeyItem) {
        mergedCskeyList.add(cskeyItem);
    }

    /** Moves to the next CS block entry; after the last one the state is null (all read). */
    public void setNextReadCsBlockState() {
        State.ReadCsBlockState state = State.getReadCsBlockState();
        if (state != null) {
            State.setReadCsBlockState(state.getNext());
        }
    }

    /**
     * Asks the application for the CS block entry of the current read state: first the build id,
     * then each key whose definition the cs-key database gives. Once all are read, the device is
     * switched to its bootloader.
     */
    public synchronized void readNextCsBlock() {
        // A null state has two meanings, told apart by csBlockReadStarted: on the first call it
        // starts the read at the build id, and after the last entry it ends the read and switches
        // to the bootloader.
        State.ReadCsBlockState state = State.getReadCsBlockState();
        if (state == null) {
            if (csBlockReadStarted) {
                csBlockReadStarted = false;
                enableOTAMode();
                return;
            }
            csBlockReadStarted = true;
            requestedCsBlockState = null;
            // Keys merged by an earlier read are dropped so setImageData sees only this read's
            // keys.
            mergedCskeyList.clear();
            state = State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID;
            State.setReadCsBlockState(state);
        }
        if (state == requestedCsBlockState) {
            return;
        }
        int offset = BUILD_ID_OFFSET;
        int length = BUILD_ID_LENGTH;
        if (state != State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID) {
            // A key whose id the cs-key database lacks is skipped and the next entry is asked for
            // at once.
            CskeyItem definition = findCskey(state.valueOf());
            if (definition == null) {
                AviOnLogger.w(TAG, "no cs key definition for " + state);
                setNextReadCsBlockState();
                readNextCsBlock();
                return;
            }
            offset = definition.offset;
            length = definition.length;
        }
        requestedCsBlockState = state;
        // Offset low byte first, then high byte, then the length as one byte: offset 0x0123 with
        // length 2 gives {0x23, 0x01, 0x02}.
        byte[] request = new byte[]{(byte) (offset & 0xff), (byte) ((offset >> 8) & 0xff), (byte) length};
        enqueue(GattRequest.write(applicationService(), BtSmartService.BtSmartUuid.OTAU_APPLICATION_READCSBLOCK.getUuid(), request, REQUEST_READ_CS_BLOCK));
    }

    /**
     * The first definition with that id wins; no list yet means no definition.
     */
    private CskeyItem findCskey(int id) {
        if (cskeyList != null) {
            for (CskeyItem item : cskeyList) {
                if (item.id == id) {
                    return item;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- bootloader service

    public void registerBootloaderTransferControlNotifiocation() {
        enqueue(GattRequest.notify(bootloaderService(), OTAU_TRANSFER_CONTROL));
    }

    public void readBootloadVersion() {
        enqueue(GattRequest.read(bootloaderService(), OTAU_VERSION, REQUEST_READ_BOOTLOADER_VERSION, false));
    }

    public void readBootloaderSoftwareVersion() {
        enqueue(GattRequest.read(bootloaderService(), BtSmartService.BtSmartUuid.OTAU_BOOTLOADER_SOFTWARE_VERSION.getUuid(), REQUEST_READ_BL_SOFTWARE_VERSION, false));
    }

    /** Asks the bootloader for one CS key; the value is then read from the data transfer characteristic. */
    public void readCSKeysFromBootloaderService(int requestId, int keyId) {
        // Uses the application's read-CS-key characteristic id, but looked up in the bootloader
        // service.
        enqueue(GattRequest.write(bootloaderService(), BtSmartService.BtSmartUuid.OTAU_APPLICATION_READCSKEY.getUuid(), new byte[]{(byte) keyId}, requestId));
    }

    public void readDataTransferCharacteristic() {
        enqueue(GattRequest.read(bootloaderService(), OTAU_DATA_TRANSFER, REQUEST_READ_DATA_TRANSFER, false));
    }

    public void writeDataTransferCharacteristic(byte[] value) {
        enqueue(GattRequest.write(bootloaderService(), OTAU_DATA_TRANSFER, value, REQUEST_WRITE_DATA_TRANSFER));
    }

    /** Reading the current application of the bootloader starts a temporary pairing. */
    public void readAuthenticatedCharacteristic() {
        enqueue(GattRequest.read(bootloaderService(), OTAU_CURRENT_APP, REQUEST_READ_AUTHENTICATED_CHARACTERISTIC, false));
    }

    public void readTransferControlStatus() {
        enqueue(GattRequest.read(bootloaderService(), OTAU_TRANSFER_CONTROL, REQUEST_READ_TRANSFER_CONTROL_STATUS, false));
    }

    /** The application the bootloader starts after the update. */
    public void setApplicationOnChip(int application) {
        // The application id is written as one byte.
        enqueue(GattRequest.write(bootloaderService(), OTAU_CURRENT_APP, new byte[]{(byte) application}, REQUEST_SET_CURRENT_APP));
    }

    public void setTransferControlInProgress() {
        enqueue(GattRequest.write(bootloaderService(), OTAU_TRANSFER_CONTROL, new byte[]{TRANSFER_CONTROL_IN_PROGRESS}, REQUEST_SET_TRANSFER_CONTROL_IN_PROGRESS));
    }

    /**
     * Answers the bootloader's challenge: AES with the shared secret. Null if it can't be
     * encrypted.
     */
    public byte[] encryptData(byte[] challenge) {
        try {
            // The block is the key's length; a shorter challenge is padded with zeros, and a
            // longer one makes arraycopy throw, so null is returned.
            byte[] block = new byte[mSharedSecretKeySdk.length];
            System.arraycopy(challenge, 0, block, 0, challenge.length);
            // AES with no padding needs exactly one 16-byte block, which the sizing above gives.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(mSharedSecretKeySdk, "AES"));
            return cipher.doFinal(block);
        } catch (Exception e) {
            AviOnLogger.e(TAG, "challenge encryption failed: " + e);
            return null;
        }
    }

    // ---------------------------------------------------------------- image transfer

    /**
     * Takes the image to send, with the device's own CS keys written into it at their offsets: the
     * keys read from the CS block, or else the values given, where the cs-key database defines
     * them. False when the image can't take them.
     */
    public boolean setImageData(byte[] image, String btAddress, int crystalTrim, String identityRoot, String encryptionRoot) {
        try {
            if (image == null || image.length == 0) {
                throw new IncorrectImageException("empty image");
            }
            // Keys read from the device's CS block take precedence; the values passed in are used
            // only when that read merged none.
            List<CskeyItem> keys = new ArrayList<>(mergedCskeyList);
            if (keys.isEmpty()) {
                // The address is reversed into the byte order the image holds; an address of
                // "03:02:01" gives {0x01, 0x02, 0x03}.
                addKey(keys, State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(), btAddress == null ? null : reversedHex(btAddress));
                // A negative trim means none was given; otherwise it is stored low byte first, so
                // 0x0105 gives {0x05, 0x01}.
                addKey(keys, State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(), crystalTrim < 0 ? null
                        : new byte[]{(byte) (crystalTrim & 0xff), (byte) ((crystalTrim >> 8) & 0xff)});
                addKey(keys, State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf(), identityRoot == null ? null : hex(identityRoot));
                addKey(keys, State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf(), encryptionRoot == null ? null : hex(encryptionRoot));
            }
            // The caller's array is not written to; on any failure below, imageData keeps its
            // earlier value.
            byte[] merged = image.clone();
            for (CskeyItem key : keys) {
                // One key outside the image rejects the whole image: a key at offset 40 of length
                // 6 needs an image of at least 46 bytes.
                if (key.offset < 0 || key.offset + key.length > merged.length) {
                    throw new IncorrectImageException("cs key " + key.name + " out of the image");
                }
                System.arraycopy(key.value, 0, merged, key.offset, key.length);
            }
            imageData = merged;
            sentNum = 0;
            // sentNum is reset so the transfer of the new image starts at its first chunk.
            return true;
        } catch (IncorrectImageException e) {
            AviOnLogger.e(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * A key is added only when the database defines it and a value was given; the value is cut to
     * the defined length, or zero-filled up to it when shorter.
     */
    private void addKey(List<CskeyItem> keys, int id, byte[] value) {
        CskeyItem definition = findCskey(id);
        if (definition != null && value != null) {
            CskeyItem key = new CskeyItem(definition.name, definition.id, definition.offset, definition.length);
            System.arraycopy(value, 0, key.value, 0, Math.min(value.length, key.value.length));
            keys.add(key);
        }
    }

    /** "03:02:01" gives {0x01, 0x02, 0x03}: the address is shown last byte first. */
    private static byte[] reversedHex(String address) {
        String[] parts = address.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[parts.length - 1 - i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    private static byte[] hex(String text) {
        // Two hex digits make one byte, so "0a1b" gives {0x0a, 0x1b}; an odd trailing digit is
        // ignored.
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private int chunkCount() {
        // Rounds up so a short last chunk counts: a 45-byte image gives (45 + 19) / 20 = 3 chunks,
        // of 20, 20 and 5 bytes.
        return imageData == null ? 0 : (imageData.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
    }

    /** Sends chunk number sentNum; once all are sent, tells the bootloader the transfer is complete. */
    public void sendNextImageChunk() {
        if (imageData == null) {
            return;
        }
        // After the last chunk the next call writes the completed value to transfer control
        // instead of data.
        if (sentNum >= chunkCount()) {
            enqueue(GattRequest.write(bootloaderService(), OTAU_TRANSFER_CONTROL, new byte[]{TRANSFER_CONTROL_COMPLETED}, REQUEST_SET_TRANSFER_COMPLETE));
            return;
        }
        int start = sentNum * CHUNK_SIZE;
        // The last chunk is cut at the image end, so it can be shorter than CHUNK_SIZE.
        int end = Math.min(start + CHUNK_SIZE, imageData.length);
        byte[] chunk = new byte[end - start];
        System.arraycopy(imageData, start, chunk, 0, chunk.length);
        enqueue(GattRequest.write(bootloaderService(), OTAU_DATA_TRANSFER, chunk, REQUEST_WRITE_IMAGE_CHUNK));
    }

    public void increment() {
        sentNum++;
    }

    public void resetSentNum() {
        sentNum = 0;
    }

    /** Reports the part of the image acknowledged so far, the chunk being acknowledged included. */
    public void updateProgressbar() {
        if (listener == null || imageData == null) {
            return;
        }
        // Counts chunk sentNum as done: with a 45-byte image and sentNum 1, sentBytes is min(40,
        // 45) = 40 and percent is 4000 / 45 = 88.
        int sentBytes = Math.min((sentNum + 1) * CHUNK_SIZE, imageData.length);
        // The long product keeps sentBytes times 100 from overflowing for large images.
        int percent = (int) ((sentBytes * 100L) / imageData.length);
        listener.onOtaProgressUpdate(percent, sentBytes, imageData.length);
    }

    /** Stops a running transfer: the bootloader is told to abort it. */
    public void cancelDownload() {
        // The abort is sent only while a transfer and a connection exist.
        if (imageData != null && gatt != null) {
            enqueue(GattRequest.write(bootloaderService(), OTAU_TRANSFER_CONTROL, new byte[]{TRANSFER_CONTROL_ABORTED}, REQUEST_ABORT_DATA_TRANSFER));
        }
        // Clearing the image stops any later chunk sends and progress reports, even when no abort
        // was sent.
        imageData = null;
    }

    // ---------------------------------------------------------------- GATT

    private static UUID applicationService() {
        return BtSmartService.BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid();
    }

    private static UUID bootloaderService() {
        return BtSmartService.BtSmartUuid.OTAU_BOOTLOADER_SERVICE.getUuid();
    }

    /**
     * One queued GATT operation: the characteristic to read, write or subscribe to, the bytes to
     * write, and the id its result is reported under.
     */
    private static final class GattRequest {
        enum Type { READ, WRITE, NOTIFY, INDICATE }

        final Type type;
        final UUID service;
        final UUID characteristic;
        final byte[] value;
        final int requestId;
        /** A characteristic the device may lack; then the request is dropped silently. */
        final boolean optional;

        private GattRequest(Type type, UUID service, UUID characteristic, byte[] value, int requestId, boolean optional) {
            this.type = type;
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
            this.requestId = requestId;
            this.optional = optional;
        }

        static GattRequest read(UUID service, UUID characteristic, int requestId, boolean optional) {
            return new GattRequest(Type.READ, service, characteristic, null, requestId, optional);
        }

        static GattRequest write(UUID service, UUID characteristic, byte[] value, int requestId) {
            return new GattRequest(Type.WRITE, service, characteristic, value, requestId, false);
        }

        static GattRequest notify(UUID service, UUID characteristic) {
            return new GattRequest(Type.NOTIFY, service, characteristic, null, NO_REQUEST, false);
        }

        static GattRequest indicate(UUID service, UUID characteristic) {
            // Indications are optional, so a device without Service Changed is passed over without
            // a message.
            return new GattRequest(Type.INDICATE, service, characteristic, null, NO_REQUEST, true);
        }
    }

    /**
     * Starts the request at once when nothing is in flight; otherwise it waits behind the current
     * one.
     */
    private synchronized void enqueue(GattRequest request) {
        requests.add(request);
        processNext();
    }

    /**
     * Called from the GATT callbacks, so each result lets the next queued request start.
     */
    private synchronized void requestDone() {
        currentRequest = null;
        processNext();
    }

    private synchronized void processNext() {
        // Requests that fail to start are dropped and the loop tries the next; with no connection
        // the queue waits, until closeGatt clears it.
        while (currentRequest == null && !requests.isEmpty() && gatt != null) {
            GattRequest request = requests.poll();
            if (start(request)) {
                currentRequest = request;
            }
        }
    }

    /** False when the request could not be started (it is reported, and the next one goes on). */
    private boolean start(GattRequest request) {
        // The service and characteristic are looked up on each start, so a request queued before
        // discovery finishes may find them missing.
        BluetoothGattService service = gatt.getService(request.service);
        BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(request.characteristic);
        if (characteristic == null) {
            if (!request.optional) {
                AviOnLogger.e(TAG, "missing characteristic " + request.characteristic + " for request " + request.requestId);
                sendOtaMessage(MESSAGE_NULL_SERVICE, request.requestId, null);
            }
            return false;
        }
        boolean started;
        switch (request.type) {
            case READ:
                started = gatt.readCharacteristic(characteristic);
                break;
            case WRITE:
                characteristic.setValue(request.value);
                // Default writes expect a response, which is what brings onCharacteristicWrite and
                // so moves the queue on.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                started = gatt.writeCharacteristic(characteristic);
                break;
            default:
                // This only turns on local delivery; the descriptor write below is what tells the
                // device to send.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION);
                if (descriptor == null) {
                    // Without the configuration descriptor the subscription is dropped without any
                    // message to the handlers.
                    return false;
                }
                descriptor.setValue(request.type == GattRequest.Type.INDICATE
                        ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                started = gatt.writeDescriptor(descriptor);
                break;
        }
        if (!started) {
            AviOnLogger.e(TAG, "request " + request.requestId + " not started");
            sendOtaMessage(MESSAGE_REQUEST_FAILED, request.requestId, null);
        }
        return started;
    }

    private void sendOtaMessage(int what, int requestId, byte[] value) {
        // Messages go to the handler's own thread, so the GATT callback thread never runs the OTA
        // logic itself.
        Message message = otaMessageHandler.getHandler().obtainMessage(what);
        Bundle data = new Bundle();
        if (requestId != NO_REQUEST) {
            data.putInt("CLIENTREQUESTID", requestId);
        }
        if (value != null) {
            data.putByteArray("CVALUE", value);
        }
        message.setData(data);
        message.sendToTarget();
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt changedGatt, int status, int newState) {
            AviOnLogger.i(TAG, "onConnectionStateChange status " + status + " state " + newState);
            // Callbacks from a connection that connect or closeGatt has replaced are ignored.
            if (changedGatt != gatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                changedGatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                State.OtaState otaState = State.getOtaState();
                if (otaState == State.OtaState.STATE_OTA_SET_TRANSFER_CTRL || otaState == State.OtaState.STATE_OTA_DATA_TRANSFER) {
                    // The link is lost during the image transfer: the chunk sent or due has failed,
                    // and no transfer goes on for a later link's loss to report.
                    State.setOtaState(State.OtaState.STATE_OTA_IDLE);
                    // The failure is reported as an image chunk write, whichever request was in
                    // flight.
                    sendOtaMessage(MESSAGE_REQUEST_FAILED, REQUEST_WRITE_IMAGE_CHUNK, null);
                }
                // Every disconnect of the current connection is reported, during a transfer or
                // not.
                connectionHandler.sendEmptyMessage(MESSAGE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt discoveredGatt, int status) {
            // A failed discovery sends nothing, so the connection handler gets no list for that
            // attempt.
            if (discoveredGatt != gatt || status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            List<ParcelUuid> services = new ArrayList<>();
            List<ParcelUuid> characteristics = new ArrayList<>();
            // Reset on each discovery, since the device's services change when it moves between
            // its application and bootloader.
            isMeshDevice = false;
            for (BluetoothGattService service : discoveredGatt.getServices()) {
                services.add(new ParcelUuid(service.getUuid()));
                if (MESH_SERVICE.equals(service.getUuid())) {
                    isMeshDevice = true;
                }
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    // Characteristics of all services go into one flat list, so the same id from
                    // two services appears twice.
                    characteristics.add(new ParcelUuid(characteristic.getUuid()));
                }
            }
            Bundle data = new Bundle();
            data.putParcelableArray("SERVUUID_ARRAY", services.toArray(new ParcelUuid[0]));
            data.putParcelableArray("CHARAUUID_ARRAY", characteristics.toArray(new ParcelUuid[0]));
            data.putBoolean("REFRESH_ATTRIBUTE", refreshAttributeRequested);
            data.putBoolean("REFRESH_ATTRIBUTE_DONE", refreshAttributesDone);
            Message message = connectionHandler.obtainMessage(MESSAGE_SERVICES_DISCOVERED);
            message.setData(data);
            message.sendToTarget();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt readGatt, BluetoothGattCharacteristic characteristic, int status) {
            GattRequest request;
            synchronized (OtaUpdateManager.this) {
                // The request is read under the lock because the queue methods change it from
                // other threads.
                request = currentRequest;
            }
            int requestId = request == null ? NO_REQUEST : request.requestId;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendOtaMessage(MESSAGE_CHARACTERISTIC_VALUE, requestId, characteristic.getValue());
            } else {
                sendOtaMessage(MESSAGE_REQUEST_FAILED, requestId, null);
            }
            requestDone();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt writtenGatt, BluetoothGattCharacteristic characteristic, int status) {
            GattRequest request;
            synchronized (OtaUpdateManager.this) {
                request = currentRequest;
            }
            int requestId = request == null ? NO_REQUEST : request.requestId;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sendOtaMessage(MESSAGE_WRITE_SUCCESS, requestId, null);
            } else {
                sendOtaMessage(MESSAGE_REQUEST_FAILED, requestId, null);
            }
            requestDone();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt writtenGatt, BluetoothGattDescriptor descriptor, int status) {
            // The queue moves on whatever the status; descriptor writes send no message, since
            // their requests carry no id.
            requestDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt changedGatt, BluetoothGattCharacteristic characteristic) {
            // Transfer control notifications are sent under the status-read id, so the handler
            // treats them like a read of that characteristic.
            if (OTAU_TRANSFER_CONTROL.equals(characteristic.getUuid())) {
                sendOtaMessage(MESSAGE_CHARACTERISTIC_VALUE, REQUEST_READ_TRANSFER_CONTROL_STATUS, characteristic.getValue());
            } else if (OTAU_DATA_TRANSFER.equals(characteristic.getUuid())) {
                // Data transfer notifications, such as CS key values, carry no request id;
                // notifications from other characteristics are ignored, and none of them advance
                // the queue.
                sendOtaMessage(MESSAGE_CHARACTERISTIC_VALUE, NO_REQUEST, characteristic.getValue());
            }
        }
    };
}
