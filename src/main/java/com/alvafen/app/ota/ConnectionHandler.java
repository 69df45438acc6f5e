/*
 * Handles Bluetooth connection messages for the over-the-air update flow, fetching the
 * OtaUpdateManager singleton and its listener again on every message. Bond-state codes go straight
 * to the listener. A disconnect makes the manager disconnect and, in certain OTA phases read from
 * State, connect again. A service-discovery message is classified by checkServices from the UUIDs
 * in its bundle; checkServices first resets and records on the manager which optional
 * characteristics were found, and handleApplicationService or handleBootloaderService then picks
 * its reads and registrations from the manager's getters. Connection state and OTA phase are kept
 * through State's static methods, which several of these methods both read and write.
 */
package com.alvafen.app.ota;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;

import com.alvafen.app.logger.AviOnLogger;
import com.calterex.btsmart.BtSmartService;

import java.lang.ref.WeakReference;

class ConnectionHandler extends Handler {

    private static final String TAG = "Ota" + ConnectionHandler.class.getSimpleName();
    private ConnectionHandler mHandler;
    /**
     * Result codes of checkServices; UNKNOWN_SERVICE_MODE is the fallback when no refresh was
     * requested and neither OTA service UUID is found.
     */
    private static final byte UNKNOWN_SERVICE_MODE = 0x00;
    private static final byte APPLICATION_SERVICE_MODE = 0x01;
    private static final byte BOOTLOADER_SERVICE_MODE = 0x02;
    private static final byte REFRESH_SERVICE_MODE = 0x03;

    /**
     * Builds a second handler bound to the given looper, stores it in mHandler and returns that
     * same instance.
     */
    private ConnectionHandler initConnectionHandler(Looper looper) {
        mHandler = new ConnectionHandler(looper);
        return mHandler;
    }

    private ConnectionHandler(Looper looper) {
        super(looper);
    }

    /**
     * The implicit no-argument Handler constructor ties this instance to the calling thread's
     * looper, so it must be created on a thread that has one; initConnectionHandler then makes a
     * separate instance on that same looper.
     */
    protected ConnectionHandler(String name) {
        initConnectionHandler(Looper.myLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        // A fresh weak reference to the singleton is made for each message; if the manager is
        // absent, the listener stays null and every listener callback below is skipped.
        WeakReference<OtaUpdateManager> mOtaUpdateManagerWeakReference = new WeakReference<OtaUpdateManager>(OtaUpdateManager.getInstance());
        IOtaMessageListener listener = null;
        if (mOtaUpdateManagerWeakReference.get() != null) {
            listener = mOtaUpdateManagerWeakReference
                    .get().getListener();
        }
        // Only the what values 16, 17, 18, 3 and 2 are handled; any other message is ignored.
        switch (msg.what) {
            // device bonded
            case 17:
                if (listener != null) {
                    AviOnLogger.i(TAG, "MESSAGE_DEVICE_BONDED listener: " + listener.toString());
                    // The what code itself is forwarded, so the listener must read the same
                    // numeric codes 16, 17 and 18.
                    listener.onBondStateUpdate(17);
                }
                AviOnLogger.i(TAG, "MESSAGE_DEVICE_BONDED");
                break;

            // device bonding
            case 16:
                if (listener != null) {
                    listener.onBondStateUpdate(16);
                }
                AviOnLogger.i(TAG, "MESSAGE_DEVICE_BONDING");
                break;

            // device not bonded
            case 18:
                if (listener != null) {
                    listener.onBondStateUpdate(18);
                }
                AviOnLogger.i(TAG, "MESSAGE_DEVICE_BONDNONE");
                break;

            // disconnected
            case 3:
                // When the manager exists it is disconnected first and then reconnected only in
                // two OTA phases: plain connect() in STATE_OTA_SET_MODE, and connect(true) after
                // STATE_OTA_SET_TRANSFER_COMPLETE for mesh devices. In any other phase it stays
                // disconnected, and the listener is told about the disconnect in either case.
                if (mOtaUpdateManagerWeakReference.get() != null) {
                    mOtaUpdateManagerWeakReference.get().disconnect();
                    if(State.getOtaState() == State.OtaState.STATE_OTA_SET_MODE) {
                        mOtaUpdateManagerWeakReference.get().connect();
                    } else if (State.getOtaState() == State.OtaState.STATE_OTA_SET_TRANSFER_COMPLETE && mOtaUpdateManagerWeakReference.get().getIsMeshDevice()) {
                        mOtaUpdateManagerWeakReference.get().connect(true);
                    }
                }

                if (listener != null) {
                    listener.onConnectionStateUpdate(3);
                }
                AviOnLogger.i(TAG, "MESSAGE_DISCONNECTED");
                break;

            // service discovery complete
            case 2:
                // checkServices may itself start an attribute refresh, in which case nothing more
                // happens here; an unrecognised service set marks the connection STATE_INVALID and
                // reports -1 to the listener.
                byte serviceModeResult = checkServices(msg);
                if (serviceModeResult == APPLICATION_SERVICE_MODE) {
                    AviOnLogger.i(TAG, "in application mode");
                    handleApplicationService();
                } else if (serviceModeResult == BOOTLOADER_SERVICE_MODE) {
                    AviOnLogger.i(TAG, "in bootloader mode");
                    handleBootloaderService();
                } else if (serviceModeResult == REFRESH_SERVICE_MODE) {
                    AviOnLogger.i(TAG, "Refresh Service mode");
                } else {
                    State.setState(State.ConnectionState.STATE_INVALID);
                    AviOnLogger.i(TAG, "in unknown mode");
                    if (listener != null) {
                        listener.onConnectionStateUpdate(-1);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs when the application OTA service was found. The connection becomes STATE_CONNECTED and
     * the OTA phase idle before the manager is checked, so both hold even when the manager is
     * gone.
     */
    private void handleApplicationService() {
        WeakReference<OtaUpdateManager> mOtaUpdateManagerWeakReference = new WeakReference<OtaUpdateManager>(OtaUpdateManager.getInstance());
        IOtaMessageListener listener = null;
        if (mOtaUpdateManagerWeakReference.get() != null) {
            listener = mOtaUpdateManagerWeakReference
                    .get().getListener();
        }
        AviOnLogger.i(TAG, "handleApplicationService");
        State.setState(State.ConnectionState.STATE_CONNECTED);
        State.setOtaState(State.OtaState.STATE_OTA_IDLE);
        if (mOtaUpdateManagerWeakReference.get() != null) {
            // After a completed attribute refresh the flag is cleared, only the software version
            // and the authenticated characteristic are read again, and the phase becomes
            // STATE_OTA_REFRESH_ATTRIBUTES, with no listener callback.
            if (mOtaUpdateManagerWeakReference.get().getRefreshAttributesDone()) {
                mOtaUpdateManagerWeakReference.get().setRefreshAttributesDone(false);
                mOtaUpdateManagerWeakReference.get().getSoftwareVersion();
                mOtaUpdateManagerWeakReference.get().readAuthenticatedCharacteristicInApp();
                State.setOtaState(State.OtaState.STATE_OTA_REFRESH_ATTRIBUTES);
                AviOnLogger.i("OTA Connectionhander handleApplicationService", "getRefreshAttributesDone");
            } else {
                // A normal connection reports code 2 to the listener, reads the version and
                // authentication, and registers service-changed indications and data-transfer
                // notifications on the application service before any key is read.
                if (listener != null) {
                    AviOnLogger.i("OTA Connectionhander handleApplicationService", "MESSAGE_CONNECTED");
                    listener.onConnectionStateUpdate(2);
                }
                mOtaUpdateManagerWeakReference.get().getSoftwareVersion();
                mOtaUpdateManagerWeakReference.get().readAuthenticatedCharacteristicInApp();
                mOtaUpdateManagerWeakReference.get().registerServiceChangedIndication();
                mOtaUpdateManagerWeakReference.get().registerDataTransferNotification(BtSmartService.BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid());
                // Without CS block support, four keys are requested one by one with fixed argument
                // pairs and OTA mode is then enabled; with it, readNextCsBlock is called instead
                // and enableOTAMode is not called here.
                if (!mOtaUpdateManagerWeakReference.get().getCsBlockSupported()) {
                    mOtaUpdateManagerWeakReference.get().readCSKeys(3, 1);
                    mOtaUpdateManagerWeakReference.get().readCSKeys(4, 2);
                    mOtaUpdateManagerWeakReference.get().readCSKeys(5, 17);
                    mOtaUpdateManagerWeakReference.get().readCSKeys(6, 18);
                    mOtaUpdateManagerWeakReference.get().enableOTAMode();
                    AviOnLogger.i(TAG, "getCsBlockSupported");
                } else {
                    mOtaUpdateManagerWeakReference.get().readNextCsBlock();
                    AviOnLogger.i(TAG, "no CsBlockSupported");
                }
            }
        }
    }

    /**
     * Runs when the bootloader OTA service was found; the listener gets code 2 before any device
     * read is issued.
     */
    private void handleBootloaderService() {
        final WeakReference<OtaUpdateManager> mOtaUpdateManagerWeakReference = new WeakReference<OtaUpdateManager>(
                OtaUpdateManager.getInstance());
        IOtaMessageListener listener = null;
        if (mOtaUpdateManagerWeakReference.get() != null) {
            listener = mOtaUpdateManagerWeakReference
                    .get().getListener();
        }
        if (listener != null) {
            listener.onConnectionStateUpdate(2);
            AviOnLogger.i("OTA Connectionhander handleBootloaderService", "MESSAGE_CONNECTED");
        }
        if (mOtaUpdateManagerWeakReference.get() != null) {
            // Without bootloader software version support, host validation limits the work to one
            // data-transfer read. Otherwise the transfer-control notification is registered, the
            // bootloader version is read and onOtauStarted is fired, with an extra key-reading
            // step when getReadCskeyFromBootloader is set.
            if (!mOtaUpdateManagerWeakReference.get().getBootloaderSoftwareVersionSupported()) {
                AviOnLogger.i("OTA Connectionhander handleBootloaderService", "for V4/V5");
                if (mOtaUpdateManagerWeakReference.get().getHostValidation()) {
                    mOtaUpdateManagerWeakReference.get().readDataTransferCharacteristic();
                    AviOnLogger.i("OTA Connectionhander handleBootloaderService", "getHostValidation");
                } else {
                    mOtaUpdateManagerWeakReference.get().registerBootloaderTransferControlNotifiocation();
                    mOtaUpdateManagerWeakReference.get().readBootloadVersion();
                    AviOnLogger.i("OTA Connectionhander handleBootloaderService", "non HostValidation");
                    if (mOtaUpdateManagerWeakReference.get().getReadCskeyFromBootloader()) {
                        AviOnLogger.i("OTA Connectionhander handleBootloaderService", "for V5 onwards");
                        // Each of the four key requests (21/1, 22/2, 23/17, 24/18) is followed by
                        // a readDataTransferCharacteristic call, so requests and reads alternate
                        // in that order.
                        mOtaUpdateManagerWeakReference.get().readCSKeysFromBootloaderService(21, 1);
                        mOtaUpdateManagerWeakReference.get().readDataTransferCharacteristic();
                        mOtaUpdateManagerWeakReference.get().readCSKeysFromBootloaderService(22, 2);
                        mOtaUpdateManagerWeakReference.get().readDataTransferCharacteristic();
                        mOtaUpdateManagerWeakReference.get().readCSKeysFromBootloaderService(23, 17);
                        mOtaUpdateManagerWeakReference.get().readDataTransferCharacteristic();
                        mOtaUpdateManagerWeakReference.get().readCSKeysFromBootloaderService(24, 18);
                        mOtaUpdateManagerWeakReference.get().readDataTransferCharacteristic();
                    }
                    if (listener != null) {
                        listener.onOtauStarted();
                    }
                }
            } else {
                // With version support, an unbonded device first gets an
                // authenticated-characteristic read; the transfer-control status is then read 500
                // ms later on the main looper, whatever looper this handler runs on.
                if (!mOtaUpdateManagerWeakReference.get().isBonded()) {
                    mOtaUpdateManagerWeakReference.get().readAuthenticatedCharacteristic();
                    AviOnLogger.i(TAG, "non-bonding on-chip applications to trigger temporary pairing");
                }
                new Handler(Looper.getMainLooper())
                        .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mOtaUpdateManagerWeakReference.get()
                                        .readTransferControlStatus();
                                AviOnLogger.i(TAG, " Auto detect challenge response setting");
                            }
                        }, 500);
            }
        }
    }

    /**
     * Reads the service UUID array and two refresh flags from the message bundle. Four capability
     * flags on the manager are reset to false and the refresh-done flag is stored before any UUID
     * is checked, so values from an earlier discovery never carry over. A requested refresh starts
     * refreshAttribute and returns REFRESH_SERVICE_MODE without looking at any UUID.
     */
    private byte checkServices(Message msg) {
        WeakReference<OtaUpdateManager> mOtaUpdateManagerWeakReference = new WeakReference<OtaUpdateManager>(
                OtaUpdateManager.getInstance());
        Bundle bundle = msg.getData();
        ParcelUuid[] serviceUUIDs = (ParcelUuid[]) bundle.getParcelableArray("SERVUUID_ARRAY");
        final boolean refreshAttribute = bundle.getBoolean("REFRESH_ATTRIBUTE");
        final boolean refreshAttributeDone = bundle.getBoolean("REFRESH_ATTRIBUTE_DONE");
        mOtaUpdateManagerWeakReference.get().setCsBlockSupported(false);
        mOtaUpdateManagerWeakReference.get().setReadCskeyFromBootloader(false);
        mOtaUpdateManagerWeakReference.get().setReadBootloaderSoftwareVersion(false);
        mOtaUpdateManagerWeakReference.get().setCsrOtaVersion(false);
        mOtaUpdateManagerWeakReference.get().setRefreshAttributesDone(refreshAttributeDone);
        if (refreshAttribute) {
            AviOnLogger.i(TAG, "refreshAttribute");
            mOtaUpdateManagerWeakReference.get().refreshAttribute();
            return REFRESH_SERVICE_MODE;
        }
        // The first service UUID that matches either OTA service decides the mode, so [other,
        // bootloader, application] gives BOOTLOADER_SERVICE_MODE and an empty array gives
        // UNKNOWN_SERVICE_MODE. A null characteristic array leaves the capability flags false.
        // UUID compareTo returns 0 only for equal UUIDs.
        for (ParcelUuid parcelUuid : serviceUUIDs) {
            if (parcelUuid.getUuid().compareTo(BtSmartService.BtSmartUuid.OTAU_APPLICATION_SERVICE.getUuid()) == 0) {
                ParcelUuid[] characteristicUUIDs = (ParcelUuid[]) bundle.getParcelableArray("CHARAUUID_ARRAY");
                if (characteristicUUIDs != null) {
                    for (ParcelUuid parcelUuidChar : characteristicUUIDs) {
                        if (parcelUuidChar.getUuid().compareTo(BtSmartService.BtSmartUuid.OTAU_APPLICATION_READCSBLOCK.getUuid()) == 0) {
                            mOtaUpdateManagerWeakReference.get().setCsBlockSupported(true);
                        }
                        if (parcelUuidChar.getUuid().compareTo(BtSmartService.BtSmartUuid.OTAU_CSR_OTA_VERSION.getUuid()) == 0) {
                            mOtaUpdateManagerWeakReference.get().setCsrOtaVersion(true);
                        }
                    }
                }
                AviOnLogger.i(TAG, "APPLICATION_SERVICE_MODE");
                return APPLICATION_SERVICE_MODE;
            } else if (parcelUuid.getUuid().compareTo(BtSmartService.BtSmartUuid.OTAU_BOOTLOADER_SERVICE.getUuid()) == 0) {
                ParcelUuid[] characteristicUUIDs = (ParcelUuid[]) bundle.getParcelableArray("CHARAUUID_ARRAY");
                if (characteristicUUIDs != null) {
                    for (ParcelUuid parcelUuidChar : characteristicUUIDs) {
                        if (parcelUuidChar.getUuid().compareTo(BtSmartService.BtSmartUuid.OTAU_APPLICATION_READCSKEY.getUuid()) == 0) {
                            mOtaUpdateManagerWeakReference.get().setReadCskeyFromBootloader(true);
                        }
                        if (parcelUuidChar.getUuid().compareTo(BtSmartService.BtSmartUuid.OTAU_BOOTLOADER_SOFTWARE_VERSION.getUuid()) == 0) {
                            mOtaUpdateManagerWeakReference.get().setReadBootloaderSoftwareVersion(true);
                        }
                    }
                }
                AviOnLogger.i(TAG, "BOOTLOADER_SERVICE_MODE");
                return BOOTLOADER_SERVICE_MODE;
            }
        }
        AviOnLogger.i(TAG, "UNKNOWN_SERVICE_MODE");
        return UNKNOWN_SERVICE_MODE;
    }
}
