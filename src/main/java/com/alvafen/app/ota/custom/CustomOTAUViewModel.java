/*
 * Drives a firmware upgrade over a direct GATT link through steps 1 to 5, reporting each step to
 * the view. startProcess asks the mesh service to enter OTA mode and then pauses it, and the
 * connection-state receiver then opens a direct GATT connection. After service discovery, commands
 * go to the command characteristic and data to the data characteristic, and notifications drive
 * the next step through checkData, successMessage and failMessage. A single main-looper timeout
 * guards each command, and separate counters track retries for FLUSH and for other commands. After
 * PROCESS_COMPLETED the link is dropped and the mesh is restored before the run is reported
 * finished.
 */
package com.alvafen.app.ota.custom;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.ota.OTAUBaseViewModel;
import com.alvafen.app.ota.OTAUViewContext;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.HardwareDescriptorable;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.UiThread;

@EBean
public class CustomOTAUViewModel extends OTAUBaseViewModel {

    /** Constants */
    private static int COMMAND_TIMEOUT = 5000;
    /**
     * Shared limit for both GATT connection attempts in step 2 and command or write retries: the
     * third failure stops the run.
     */
    private static int MAX_RETRIES = 3;
    /**
     * Milliseconds to wait for the mesh to report CONNECTED after restartMesh before
     * backToMeshTimeout runs.
     */
    private static int MESH_CONNECTION_TIMEOUT = 35000;
    private static String TAG = CustomOTAUViewModel.class.getSimpleName();


    /** Characteristics */
    private static String AVION_OTA_SERVICE = "999203de-2879-417c-bc0d-12470f0cb681";
    /**
     * UUIDs looked up inside the OTA service once services are discovered, for commands, firmware
     * data and device notifications.
     */
    private static String COMMAND_REQUEST_CHARACTERISTIC = "bd3b092d-d5a3-4eeb-82fe-fde4371465fe";
    private static String DATA_CHARACTERISTIC = "9a524ceb-9f0f-4375-afea-43af63cce07a";
    private static String NOTIFICATION_CHARACTERISTIC = "d94a1e5d-d362-4532-a06a-cde33ba5e38a";


    /** Indicates if the process was cancelled */
    private boolean processCancelled;

    /**
     * Set from byte 2 of the info response; a value of 1 means the device is running its
     * application, so an upgrade must first be requested.
     */
    private boolean appMode;
    /**
     * Main-looper handler and runnable for the mesh reconnection timeout; the runnable is created
     * once, so cancelMeshConnectionTimeout removes any pending post.
     */
    private Handler meshConnectionHandlerTimeout;
    private Runnable meshConnectionRunnableTimeout;
    /**
     * Counts failed GATT connections in step 2; only restartProcess resets it.
     */
    private int connectionRetryCount;

    /** Commands Enum */
    public enum OTACommand {
        /**
         * The ordinal of each constant is the code byte sent in commands and read back in
         * notification byte 0, so reordering or inserting constants changes the wire protocol.
         */
        UNDEFINED,
        COMMAND_INFO,
        UPGRADE_MODE,
        FLASH_DATA ,
        FLUSH,
        PROCESS_COMPLETED,
    }

    /** Last Command Sent */
    private OTACommand lastSentCommand;

    /** BLE Core Objects */
    private Runnable commandTimeout;
    /**
     * Replaced on every startCommandTimeout, so cancelCommandTimeout removes callbacks from the
     * handler that posted the current timeout.
     */
    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice bleDevice;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic notificationCharacteristic;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattService otaService;

    /** Iterator to loop throw OTAU Packages */
    private Iterator<OTAUPackage> packagesIterator;
    /** Current OTAU Package sending to Device */
    private OTAUPackage currentPackage;
    /** OAU Packages (Lines) */
    private List<OTAUPackage> packages;
    /** Current Sent Message Index */
    private int currentMessageIndex;
    /** Number of sent packages */
    private int sentPackages;

    private String appVersion;
    /**
     * Taken from info response bytes 9 and 10.
     */
    private int maxPackageSize;
    /**
     * Failures of any command except FLUSH, counted by timeouts and failed data writes and cleared
     * by any successful response.
     */
    private int currentRetries;
    /**
     * FLUSH failures, counted apart so a flaky commit does not use up the budget of data writes;
     * cleared only by a successful FLUSH.
     */
    private int flushRetries;

    /**
     * Counters start at zero; the mesh timeout runnable is bound to backToMeshTimeout here so
     * startMeshConnectionTimeout can post it repeatedly.
     */
    public CustomOTAUViewModel(){
        connectionRetryCount = 0;
        currentMessageIndex = 0;
        currentRetries = 0;
        processCancelled = false;
        meshConnectionHandlerTimeout = new Handler(Looper.getMainLooper());
        meshConnectionRunnableTimeout = new Runnable() {
            @Override
            public void run() {
                backToMeshTimeout();
            }
        };
    }

    /**
     * GATT callbacks run on a binder thread; they only hand off to the command, notification and
     * step logic below.
     */
    private BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            AviOnLogger.i(TAG, "Status " + status + " newstate " + newState);
            // Only a successful connection moves on; every other status or state goes to the
            // per-step handling below.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                AviOnLogger.i(TAG, "Connected");
                gatt.discoverServices();
            } else {
                // In step 2 a lost or failed connection is closed and retried: with MAX_RETRIES 3,
                // failures 1 and 2 reconnect and failure 3 reports failStep2.
                if(currentStep == 2) {
                        gatt.close();
                        connectionRetryCount++;
                        if (connectionRetryCount < MAX_RETRIES) {
                            AviOnLogger.i(TAG, "Retry connection " + connectionRetryCount);
                            connectToTarget();
                        }else{
                            AviOnLogger.i(TAG, "Connection Fails");
                            ((OTAUViewContext) view).failStep2();
                        }
                }else if(currentStep == 3) {
                    // In step 3 a disconnect is expected only after PROCESS_COMPLETED, which
                    // successMessage answers with disconnect; any other disconnect in this step is
                    // ignored here.
                    if (OTACommand.PROCESS_COMPLETED.equals(lastSentCommand)) {
                        gatt.close();
                        step4();
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // The service and its characteristics are cached for writeCommand, startWriteData and
            // writeMessage, which all use these fields.
            otaService = gatt.getService(UUID.fromString(AVION_OTA_SERVICE));
            // If the OTA service is absent, the current step fails.
            if (otaService != null) {
                bluetoothGatt = gatt;

                commandCharacteristic = otaService.getCharacteristic(UUID.fromString(COMMAND_REQUEST_CHARACTERISTIC));
                dataCharacteristic = otaService.getCharacteristic(UUID.fromString(DATA_CHARACTERISTIC));
                notificationCharacteristic = otaService.getCharacteristic(UUID.fromString(NOTIFICATION_CHARACTERISTIC));
                // Notifications must be enabled before requestInfo so the info reply reaches
                // onCharacteristicChanged.
                bluetoothGatt.setCharacteristicNotification(notificationCharacteristic, true);
                requestInfo();
            } else {
                processFailWithError();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            bluetoothGatt = gatt;
            // Only notifications from the OTA notification characteristic are parsed.
            if (notificationCharacteristic.equals(characteristic)) {
                AviOnLogger.i(TAG, "Notification Response value: " + characteristic.getStringValue(0));
                checkData(characteristic.getValue());
            }
        }
    };
    /**
     * Parses a notification as byte 0 = command ordinal and byte 1 = status, where non-zero means
     * error; for example {2, 0} is a successful UPGRADE_MODE and {3, 1} a failed FLASH_DATA.
     * Malformed replies are dropped without cancelling the timeout, so the timeout path handles
     * them.
     */
    private void checkData(byte[] response) {
        if (response == null || response.length < 2) {
            AviOnLogger.e(TAG, "Notification response too short");
            return;
        }

        byte commandCode = response[0];
        boolean isCodeError = response[1] != 0;

        OTACommand[] commands = OTACommand.values();
        // The byte is signed, so codes of 128 and above arrive negative and are rejected along
        // with codes past the last enum ordinal.
        if (commandCode < 0 || commandCode >= commands.length) {
            AviOnLogger.e(TAG, "Notification response with unknown command " + commandCode);
            return;
        }

        OTACommand command = commands[commandCode];
        // processInfo reads up to index 10, so a successful info reply needs at least 11 bytes.
        if (!isCodeError && OTACommand.COMMAND_INFO.equals(command) && response.length < 11) {
            AviOnLogger.e(TAG, "Info response too short");
            return;
        }

        // Cancel Timeout
        cancelCommandTimeout();
        if (!isCodeError) {
            successMessage(command, response);
        }else{
            failMessage(command);
        }
    }

    /**
     * Posts to the main looper so connectGatt is issued from the main thread whether called from
     * the receiver or the GATT callback.
     */
    private void connectToTarget(){
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The mesh address format is converted to the colon form that
                // checkBluetoothAddress and getRemoteDevice accept.
                String aviMAC = MACAddressSanitizer.changeOriginalFormat(getMacAddress());
                AviOnLogger.i(TAG, "Connecting to " + aviMAC);
                if (mBluetoothAdapter == null || !BluetoothAdapter.checkBluetoothAddress(aviMAC)) {
                    AviOnLogger.e(TAG, "Not able to start connection process");
                    processFailWithError();
                } else {
                    bleDevice = mBluetoothAdapter.getRemoteDevice(aviMAC);
                    bluetoothGatt = bleDevice.connectGatt(app, false, bluetoothGattCallback);
                }
            }
        });
    }

    /**
     * Restores the mesh and waits for it: when the receiver sees CONNECTED while currentStep is 1,
     * it calls startProcess again.
     */
    public void restartProcess(){
        connectionRetryCount = 0;
        currentRetries = 0;
        restartMesh();
        view.step1();
        currentStep = 1;
    }

    private void cancelMeshConnectionTimeout(){
        meshConnectionHandlerTimeout.removeCallbacks(meshConnectionRunnableTimeout);
    }


    @Override
    public void initialConfiguration(Firmware firmware) {
        super.initialConfiguration(firmware);
    }

    /**
     * Step 1: needs a Bluetooth adapter and at least one package for the firmware, otherwise
     * failStep1. Then OTA mode is requested over the mesh and the mesh link is dropped before
     * step2; both callbacks go on whatever the status.
     */
    public void startProcess() {
        currentStep = 1;
        view.step1();

        if (mBluetoothAdapter == null) {
            BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager != null) {
                mBluetoothAdapter = bluetoothManager.getAdapter();
            }
        }

        // Each package is one flash block sent with one FLASH_DATA command, its messages and one
        // FLUSH.
        packages = OTAUFileManager.getPackagesForFirmware(firmware);

        if (mBluetoothAdapter == null || packages == null || packages.size() <= 0) {
            view.failStep1();
        } else {
            // The nested calls run in order: configure OTA mode, then force disconnect, then
            // step2, which pauses the mesh service.
            getBLEService().configureOTAMode(getAviId(), true, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode status) {
                    AviOnLogger.i(TAG, "OTA ready " + (status.isSuccess() ? "YES" : "NO"));
                    getBLEService().forceDisconnect(getAviId(), new MessageResponseCallback<AcknowledgeMessageResponse>() {
                        @Override
                        public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode status) {
                            step2();
                        }
                    });
                }
            });
        }
    }

    /**
     * Step 2: registers for connection-state broadcasts before pausing the mesh service, so the
     * resulting non-CONNECTED broadcast triggers connectToTarget.
     */
    private void step2() {
        AviOnLogger.i(TAG, "step2");
        view.step2();
        currentStep = 2;
        app.setInOTAUMode(true);
        // The receiver unregisters itself once it acts in step 2.
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(app, mConnectionStateChangedReceived);
        getBLEService().pause();
    }

    protected void requestInfo() {
        writeCommand(OTACommand.COMMAND_INFO);
    }

    /**
     * Runs on the UI thread through the annotation; records the command first, so a later timeout
     * or reply is matched to it even when the write below is skipped.
     */
    @UiThread
    protected void writeCommand(OTACommand command) {
        AviOnLogger.i(TAG, "Sending Command " + command);
        // Store last command sent
        lastSentCommand = command;
        // If the GATT link, service or characteristic is missing, no timeout starts and nothing is
        // written, so the process waits with no further event.
        if (mBluetoothAdapter == null || bluetoothGatt == null) {
            AviOnLogger.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        if (otaService==null) {
            AviOnLogger.w(TAG, "Custom BLE Service not found");
            return;
        }

        if(commandCharacteristic==null){
            AviOnLogger.w(TAG, "Custom BLE characteristic not found");
            return;
        }

        // Start timeout
        startCommandTimeout();

        // Command payload is two bytes that both carry the ordinal; COMMAND_INFO, ordinal 1, is
        // sent as {1, 1}.
        byte[] values = new byte[2];
        values[0] = (byte)command.ordinal();
        values[1] = (byte)command.ordinal();

        commandCharacteristic.setValue(values);
        if (!bluetoothGatt.writeCharacteristic(commandCharacteristic)) {
            AviOnLogger.e(TAG, "Failed to write command characteristic " + command);
        }
    }

    /**
     * Bumps the counter matching the last command and returns its new value, which the callers
     * compare with MAX_RETRIES.
     */
    private int incrementCommandFails() {
        AviOnLogger.i(TAG, "incrementCommandFails");
        if(lastSentCommand == OTACommand.FLUSH) {
            ++flushRetries;
            AviOnLogger.i(TAG, "Flush fails count " + flushRetries);
            return flushRetries;
        }else{
            return ++currentRetries;
        }
    }

    /**
     * Only one command timeout is pending at a time: any previous one is removed before a new one
     * is posted COMMAND_TIMEOUT ms later.
     */
    private synchronized void startCommandTimeout() {
        // Cancel existent timeout
        cancelCommandTimeout();

        mHandler = new Handler(Looper.getMainLooper());
        commandTimeout = new Runnable() {
            @Override
            public void run() {
                synchronized (CustomOTAUViewModel.this) {
                    // A runnable that was replaced or cancelled after it was dequeued finds it is
                    // no longer current and exits, so a stale timeout cannot count a failure.
                    if (commandTimeout != this) {
                        return;
                    }
                    commandTimeout = null;
                }
                int fails = incrementCommandFails();
                AviOnLogger.e(TAG, "Command " + lastSentCommand + " timeout " + fails + " times");
                // Check if can retry
                if (shouldRetryCommmand()) {
                    failMessage(lastSentCommand);
                } else {
                    // With no FLUSH failures, a missing reply to PROCESS_COMPLETED is treated as
                    // success and the link is disconnected, because the device may reboot without
                    // answering.
                    if((flushRetries == 0) && OTACommand.PROCESS_COMPLETED.equals(lastSentCommand)){
                        successMessage(OTACommand.PROCESS_COMPLETED, null);
                    } else if(OTACommand.FLASH_DATA.equals(lastSentCommand)){
                        // Stop process
                        writeRetriesCompleted();
                    }else {
                        // Stop process
                        commandRetriesCompleted();
                    }
                }
            }
        };
        mHandler.postDelayed(commandTimeout, COMMAND_TIMEOUT);
    }

    /**
     * Synchronized with startCommandTimeout and the runnable's check, so a reply and a timeout
     * cannot both act on the same command.
     */
    private synchronized void cancelCommandTimeout() {
        if (commandTimeout != null) {
            mHandler.removeCallbacks(commandTimeout);
            commandTimeout = null;
        }
    }

    /**
     * Checks whichever counter applies to the last command; with MAX_RETRIES 3, counts 0 to 2
     * allow a retry.
     */
    private boolean shouldRetryCommmand() {
        if(OTACommand.FLUSH.equals(lastSentCommand)) {
            return shouldRetry(flushRetries);
        }
        return shouldRetry(currentRetries);
    }

    private boolean shouldRetry(int retries) {
        return retries < MAX_RETRIES;
    }

    private void commandRetriesCompleted() {
        AviOnLogger.i(TAG, "Command " + lastSentCommand + " failed, reached max number of retries");
        // Stop process
        processFailWithError();
    }

    private void writeRetriesCompleted() {
        AviOnLogger.i(TAG, "Write data failed, reached max number of retries");
        // Stop process
        processFailWithError();
    }

    /**
     * Decides from the info reply: a device in app mode with an older version gets UPGRADE_MODE,
     * an up-to-date device skips to step4, and a device not in app mode is treated as already in
     * upgrade mode.
     */
    private void processInfo(byte[] response) {
        appMode = response[2] == 1;

        // Bytes 3 to 5 form the dotted version, so bytes 1, 4, 0 give "1.4.0", which is compared
        // with the firmware version.
        appVersion = ((int)(response[3])) + "." + ((int)(response[4])) + "." + ((int)(response[5]));

        maxPackageSize = ((int)(response[9]) << 8) & ((int)(response[10]));

        if (appMode) {
            if (firmware.isNewerThanVersion(appVersion)) {
                AviOnLogger.i(TAG, "Upgrading from " + appVersion + " to " + firmware.getVersion());
                startUpgrade();
            } else {
                AviOnLogger.i(TAG, "Upgrade not needed");
                step4();
            }
        } else {
            // Skips the UPGRADE_MODE command and starts writing packages at once.
            successMessage(OTACommand.UPGRADE_MODE, null);
        }
    }


    private void startUpgrade() {
        AviOnLogger.i(TAG, "startUpgrade");
        writeCommand(OTACommand.UPGRADE_MODE);
    }


    /**
     * Maps the current step to its failure callback; other step values report nothing.
     */
    private void processFailWithError() {
        switch (currentStep) {
            case 1:
                view.failStep1();
                break;
            case 2:
                view.failStep2();
                break;
            case 3:
                view.failStep3();
                break;
            case 4:
                view.failStep4();
                break;
            default:
                break;
        }
    }


    /**
     * Restarts the package iteration from the first package and clears the retry counters, so a
     * resent UPGRADE_MODE reply rewrites all packages.
     */
    public void startToWriteFirmware() {
        packagesIterator = packages.iterator();

        sentPackages = 0;
        currentRetries = 0;
        flushRetries = 0;

        moveToNextPackage();
    }

    /**
     * Called on every success, so retry counts measure only consecutive failures; needs
     * lastSentCommand set, which is true once any command has been sent.
     */
    private void resetRetries(){
        // Check if there are communication issues
        if(currentRetries > 0){
            AviOnLogger.i(TAG, "Reset Command retries");
            currentRetries = 0;
        }

        // FLUSH retries are cleared only when a FLUSH itself succeeds, so failed commits of one
        // package still add up across its data messages.
        if(lastSentCommand.equals(OTACommand.FLUSH) && (flushRetries>0)){
            AviOnLogger.i(TAG, "Reset Flush retries");
            flushRetries = 0;
        }
    }

    /**
     * Advances the protocol state machine: INFO → processInfo, UPGRADE_MODE → first package,
     * FLASH_DATA → next message, FLUSH → next package, PROCESS_COMPLETED → disconnect.
     */
    private void successMessage(OTACommand command, byte[] response){
        resetRetries();
        switch (command) {
            case COMMAND_INFO:
                processInfo(response);
                break;
            case UPGRADE_MODE:
                startToWriteFirmware();
                break;
            case FLASH_DATA:
                sendNextMessage();
                break;
            case FLUSH:
                moveToNextPackage();
                break;
            case PROCESS_COMPLETED:
                // The disconnect comes back through onConnectionStateChange in step 3, which
                // closes the link and calls step4.
                bluetoothGatt.disconnect();
                break;
            default:
                AviOnLogger.e(TAG, "response unknwon command " + command);
                break;
        }
    }

    /**
     * Resends after an error reply or timeout while the counter for the last command allows it;
     * this method only reads the counters, which are raised by the timeout and write-failure
     * paths.
     */
    private void failMessage(OTACommand command){
        // Check if can retry
        if (shouldRetryCommmand()) {
            switch (command) {
                case COMMAND_INFO:
                    requestInfo();
                    break;
                case UPGRADE_MODE:
                    startUpgrade();
                    break;
                case FLASH_DATA:
                    // A FLASH_DATA error after a FLUSH was sent resends the FLUSH; otherwise the
                    // current message is rewritten at the same index.
                    if(OTACommand.FLUSH.equals(lastSentCommand)){
                        commitPackage();
                    }else {
                        retryMessage();
                    }
                    break;
                case FLUSH:
                    // A failed FLUSH rewrites the whole package from its FLASH_DATA command and
                    // message 0.
                    retryPackage();
                    break;
                case PROCESS_COMPLETED:
                    endUpgrade();
                    break;
                default:
                    AviOnLogger.e(TAG, "failed unknwon command " + command);
                    break;
            }
        }else{
            if(OTACommand.FLASH_DATA.equals(lastSentCommand)){
                // Stop process
                writeRetriesCompleted();
            } else if(OTACommand.FLUSH.equals(lastSentCommand)) {
                // Once FLUSH retries run out, the process moves on to PROCESS_COMPLETED instead of
                // failing the step.
                endUpgrade();
            } else {
                // Stop process
                commandRetriesCompleted();
            }
        }


    }

    /**
     * Percentage of packages started: with 3 of 12 packages begun, progress is 300 / 12 = 25.
     */
    private void updateProgress() {
        if (packages.size() > 0) {
            final int progress = (sentPackages * 100) / packages.size();
            view.onOtaProgressUpdate(progress);
        }
    }

    /**
     * Runs on the UI thread 50 ms after the call, spacing successive data writes; each write gets
     * its own command timeout.
     */
    @UiThread(delay=50)
    protected void writeMessage() {
        byte[] messageData = currentPackage.messageDataForIndex(currentMessageIndex);

        // Start timeout
        startCommandTimeout();

        // Write data
        dataCharacteristic.setValue(messageData);
        if (!bluetoothGatt.writeCharacteristic(dataCharacteristic)) {
            AviOnLogger.e(TAG, "Failed to write data characteristic");
            // A refused write counts as a failure like a timeout; after the retry limit the step
            // fails.
            int fails = incrementCommandFails();
            if (shouldRetry(fails)) {
                retryMessage();
            } else {
                writeRetriesCompleted();
            }
        }
    }

    private void retryMessage() {
        writeMessage();
    }

    private void retryPackage() {
        startWriteData();
    }

    /**
     * After a message is acknowledged, moves to the next index; once all messages of the package
     * are sent, the package is committed with FLUSH.
     */
    private void sendNextMessage() {
        ++currentMessageIndex;
        if (currentPackage.messagesCount() > currentMessageIndex) {
            writeMessage();
        } else {
            commitPackage();
        }
    }

    /**
     * sentPackages counts packages taken from the iterator, so progress rises when a package
     * starts, not when its FLUSH succeeds.
     */
    private void moveToNextPackage() {
        if (packagesIterator.hasNext()) {
            OTAUPackage newPackage = packagesIterator.next();
            ++sentPackages;
            currentPackage = newPackage;
            startWriteData();
        } else {
            endUpgrade();
        }
        updateProgress();
    }

    /**
     * Sends FLASH_DATA with the package's start address, then schedules its first message; no
     * command timeout is started here, since the first writeMessage starts one.
     */
    @UiThread
    protected void startWriteData() {
        // Start to write firmware change to verification step
        if(currentStep != 3){
            step3();
        }


        // Initial address
        long address = currentPackage.getInitialMemoryAddress();
        AviOnLogger.i(TAG, "Sending command " + OTACommand.FLASH_DATA + " address " + address);

        // Address is sent big-endian in bytes 2 to 5: 0x00012000 becomes 0x00, 0x01, 0x20, 0x00.
        byte[] values = new byte[6];
        values[0] = (byte)OTACommand.FLASH_DATA.ordinal();
        values[1] = (byte)OTACommand.FLASH_DATA.ordinal();
        values[2] = (byte)((address>>24) & 0xff);
        values[3] = (byte)((address>>16) & 0xff);
        values[4] = (byte)((address>>8) & 0xff);
        values[5] = (byte)(address & 0xff);
        commandCharacteristic.setValue(values);
        if (!bluetoothGatt.writeCharacteristic(commandCharacteristic)) {
            AviOnLogger.e(TAG, "Failed to write " + OTACommand.FLASH_DATA);
        }
        // Set after the write because this path does not use writeCommand, so replies and timeouts
        // are matched to FLASH_DATA.
        lastSentCommand = OTACommand.FLASH_DATA;

        // Reset message index
        currentMessageIndex = 0;

        // Start writing message
        startWriteMessage();
    }

    /**
     * The 200 ms delay gives the device time to handle the FLASH_DATA command before the first
     * data message arrives.
     */
    @UiThread(delay=200)
    protected void startWriteMessage() {
        writeMessage();
    }

    /**
     * Delayed 200 ms after the last message, and also used to resend a failed FLUSH.
     */
    @UiThread(delay=200)
    protected void commitPackage(){
        writeCommand(OTACommand.FLUSH);
    }

    /**
     * Sent after the last package, or when FLUSH retries run out.
     */
    private void endUpgrade() {
        writeCommand(OTACommand.PROCESS_COMPLETED);
    }

    private void step3() {
        currentStep = 3;
        view.step3();
    }

    /**
     * Step 4: if the mesh is already active, OTA mode is turned off over it; otherwise the mesh is
     * restarted and the receiver calls disableOtaService once it connects.
     */
    public void step4() {
        currentStep = 4;
        view.step4();


        // If was forced to restart the mesh, is not needed to change to Mesh network
        if (getBLEService().isMeshActive()) {
            disableOtaService();
        }else{
            restartMesh();
        }
    }

    /**
     * Turns OTA mode off, then re-reads the microcontroller versions before finishing; both
     * callbacks go on regardless of status.
     */
    private void disableOtaService(){
        // Request successfully verification
        getBLEService().configureOTAMode(getAviId(), false, new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode status) {
                getBLEService().readAllMicrocontrollersVersion((HardwareDescriptorable) getItem(), new MessageResponseCallback() {
                    @Override
                    public void onMessageEnd(MessageResponse response, MessageResponseCode status) {
                        updateCompleted();
                    }
                });
            }
        });
    }


    /**
     * Runs MESH_CONNECTION_TIMEOUT ms after restartMesh without a CONNECTED broadcast; steps 2 and
     * 3 take no action here.
     */
    private void backToMeshTimeout() {
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(app, mConnectionStateChangedReceived);
        switch (currentStep) {
            case 1:
                view.failStep1();
                break;
            case 2:
                break;
            case 3:
                break;
            case 4:
                // In step 4 the upgrade is already written, so the run is reported finished even
                // though the mesh did not return.
                updateCompleted();
                break;
            default:
                break;
        }
    }

    /**
     * Step 5 is the final state after the view's stepFinished.
     */
    private void updateCompleted() {
        currentStep = 5;
        view.stepFinished();
    }

    /**
     * Drops the GATT link at once and restores normal mesh operation; the processCancelled flag
     * makes the receiver handle only cancellation from here on.
     */
    public void cancelProcess() {
        AviOnLogger.i(TAG, "Cancel OTA Process");
        processCancelled = true;
        // Force disconnection
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
        }
        cancelOTAMode();
    }

    /**
     * With the mesh down, it is restarted and the receiver calls back here once it reports a state
     * other than DISCONNECTED; with the mesh up, OTA mode is turned off and the view is told the
     * run was cancelled.
     */
    private void cancelOTAMode(){
        if( !getBLEService().isMeshActive()){
            restartMesh();
        } else {
            getBLEService().configureOTAMode(getAviId(), false, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode status) {
                    ((OTAUViewContext) view).cancelledProcess();
                }
            });
        }
    }

    /**
     * The receiver is registered before restarting the service so the first state broadcast is not
     * missed, and the timeout limits the wait.
     */
    private void restartMesh(){
        app.setInOTAUMode(false);
        BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.register(app, mConnectionStateChangedReceived);
        startMeshConnectionTimeout();
        getBLEService().restart();
    }

    private void startMeshConnectionTimeout(){
        meshConnectionHandlerTimeout.postDelayed(meshConnectionRunnableTimeout, MESH_CONNECTION_TIMEOUT);
    }

    /**
     * Reacts to mesh connection-state broadcasts in three ways: cancellation, the mesh coming back
     * in steps 1 or 4, and the mesh dropping in step 2.
     */
    private BroadcastReceiver mConnectionStateChangedReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AviOnLogger.d(TAG, "Connection state: " + intent.getExtras().get("CONNECTION_STATE"));

            // Check if was cancelled the process
            if (processCancelled) {
                // While cancelled, DISCONNECTED restarts the service again and keeps waiting; any
                // other state ends the wait and goes back to cancelOTAMode.
                if (BLEBridge.ConnectionState.DISCONNECTED.equals(intent.getExtras().get("CONNECTION_STATE"))) {
                    getBLEService().restart();
                }else{
                    BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(context, mConnectionStateChangedReceived);
                    cancelMeshConnectionTimeout();
                    cancelOTAMode();
                }
                return;
            }

            // Change to use the Mesh
            if (BLEBridge.ConnectionState.CONNECTED.equals(intent.getExtras().get("CONNECTION_STATE"))) {
                // Step 1 means restartProcess is waiting to begin again, and step 4 means the mesh
                // is back after the upgrade; steps 2 and 3 only unregister.
                switch (currentStep) {
                    case 1:
                        cancelMeshConnectionTimeout();
                        startProcess();
                        break;
                    case 2:
                        break;
                    case 3:
                        break;
                    case 4:
                        // Stop wait for mesh active
                        cancelMeshConnectionTimeout();
                        // Request successfully verification
                        disableOtaService();
                        break;
                }
                BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(context, mConnectionStateChangedReceived);
            }else if(currentStep == 2){
                // In step 2 any state other than CONNECTED means the mesh link has dropped, so the
                // direct GATT connection can start.
                BluetoothLeServiceAction.ON_CONNECTION_STATE_CHANGED.unregister(context, mConnectionStateChangedReceived);
                connectToTarget();
            }
        }
    };



}
