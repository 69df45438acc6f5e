/*
 * Runs a firmware update of one mesh item over Bluetooth Low Energy as numbered steps kept in
 * currentStep. Step 1 sends the OTA message and takes the phone out of the mesh. Step 2 connects
 * to the target through the OtaUpdateManager singleton. Step 3 streams the image after merging in
 * CS key values read from the target. Step 4 waits for the item to rejoin the mesh and pings it;
 * step 5 marks completion. The IOtaMessageListener callbacks report progress and drive each next
 * move, and initialConfiguration must run before any step.
 */
package com.alvafen.app.ota;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.Bridge.BLEIssuesSolver;
import com.alvafen.app.ble.gateway.csr.MACAddressSanitizer;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.changes.ChangesListener;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.logger.LogType;
import com.alvafen.bus.ConnectionEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Firmware;
import com.alvafen.domain.Group;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.MeshStatus;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.persistence.FirmwareManager;
import com.crashlytics.android.Crashlytics;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.api.BackgroundExecutor;
import org.xmlpull.v1.XmlPullParserException;

@EBean
public class OTAUViewModel extends OTAUBaseViewModel implements IOtaMessageListener, Subscriber {

    private static final String TAG = "OTAUViewModel";

    /**
     * Id of the delayed checkForConnectionDelayed task, so onEvent can cancel it with
     * BackgroundExecutor.cancelAll when the mesh connection comes back before the 60 s wait ends.
     */
    public static final String REBOOT_TIMEOUT_ID = "checkForConnection";
    public static final int CONNECT_TIMEOUT_SECONDS = 30;
    /**
     * Time a connect attempt gets before connectTimeout runs; waitAndConnectOTA posts the timeout
     * with this value.
     */
    public static final int CONNECT_TIMEOUT_MILLIS = 30000;
    public static final int REBOOT_TIMEOUT_SECONDS = 60;
    public static final int REBOOT_TIMEOUT_MILLIS = 60000;
    /**
     * connectTimeout allows attempts 1 and 2 to retry and fails step 2 on the third timeout.
     */
    public static final int RETRY_CONNECT_OTA = 3;
    private static final int RESTART_DEVICE_DELAY = 10_000; // 10s
    /**
     * Static, so every instance of this class shares one Handler; waitAndConnectOTA removes the
     * pending connect timeout from it before replacing it, and restartProcess posts its step 1
     * timeout on it.
     */
    private static Handler mHandler = new Handler();
    /**
     * Exclusive upper bound for a CS build id; LoadCskeysFromXmlFileTask accepts only ids 1 to 99.
     */
    private static final int MAX_CS_KEY_NUMBER = 100;
    /**
     * Marks that no build id has been read on this connection; onConnectionStateUpdate resets
     * mCSVersion to it, so the next build-id block is always accepted.
     */
    private static final int DEFAULT_CS_VERSION = 0;
    /**
     * State value that onConnectionStateUpdate treats as a target without OTA support.
     */
    private static final int MESSAGE_UNKNOWN = -1;

    private UserKeyConfiguration mUserConfig;

    private String mIdentityRoot;
    private String mEncryptionRoot;
    private String mBtAddress;
    /**
     * Build id of the CS block last accepted by onCsBlockData, used to choose the key definitions
     * and to reject later, larger ids.
     */
    private int mCSVersion = DEFAULT_CS_VERSION;
    private BluetoothDevice mBleDevice;
    private BluetoothAdapter mBtAdapter;
    /**
     * -1 means the crystal trim has not been read yet; startDownloading refuses to start while it
     * is -1 or mBtAddress is null.
     */
    private int mCrystalTrim = -1;
    /**
     * Set only when the firmware file exists; stays null otherwise, and startDownloading then
     * returns without doing anything.
     */
    private String mFilePath;

    @RootContext
    protected Context context;

    /**
     * Set by connectTimeout and cleared by a retry or by step2; while it is true, startDownloading
     * cancels the timeout but does not start step 3.
     */
    private boolean step2Timeout;
    private String firmwareFilepath = "";
    /**
     * Taken from the product in initialConfiguration; decides whether checkNeedForPowerCycle turns
     * the Bluetooth adapter off or unpairs and continues directly.
     */
    private boolean needOTAPowerCycle = true;
    /**
     * Read from the device in initialConfiguration, so it describes the device as it was
     * configured then; needScheduleMigration only migrates when it is false.
     */
    private boolean deviceSupportedV2Schedules = true;
    /**
     * Set when onBondStateUpdate reports the bonded value; once set, connectTimeout only retries
     * while currentStep is 2.
     */
    private boolean deviceBonded;
    /**
     * Reset to 0 by step2 and incremented on each connect timeout.
     */
    private int retryOTAAttempt;

    /**
     * Fires when a connect started by waitAndConnectOTA gets no further within 30 s. With
     * retryOTAAttempt at 0 after step2, the first timeout makes it 1 and retries, the second makes
     * it 2 and retries, and the third makes it 3, which reaches RETRY_CONNECT_OTA and fails step
     * 2.
     */
    private Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            step2Timeout = true;
            retryOTAAttempt++;
            AviOnLogger.i(TAG, "connect timeout: " + retryOTAAttempt);
            // After bonding, a timeout outside step 2 does nothing but leave step2Timeout set.
            if (!deviceBonded || currentStep == 2) {
                if (retryOTAAttempt < RETRY_CONNECT_OTA) {
                    AviOnLogger.e(TAG, "retry: " + retryOTAAttempt);
                    OtaUpdateManager.getInstance().disconnect();
                    startOta();
                    // Cleared after startOta so that a later transfer-control callback can still
                    // start the download; startOta only schedules the connect, so this runs first.
                    step2Timeout = false;
                } else {
                    Crashlytics.logException(new InterruptedException("step2: Reached max number of connection retries"));
                    ((OTAUViewContext) view).failStep2();
                }
            }

        }
    };

    @Bean
    protected BLEIssuesSolver bleIssuesSolver;

    @Bean
    protected ScheduleAndScenesHelper scheduleAndScenesHelper;
    /**
     * True while a battery-powered item is being woken; fetchToTarget then skips failStep1 when
     * the target cannot be fetched, and batteryDeviceFound or fetchToTarget clears it.
     */
    protected boolean dfuCheck;
    /**
     * Set only when the item is a Device; needScheduleMigration and migrateGroupsInScenes use it
     * after the update.
     */
    private Device deviceToMigrate;
    /**
     * Delivers ConnectionEvent to onEvent; registered in initialConfiguration and unregistered in
     * OTACompleted and leaveOTA.
     */
    private EventManager eventManager = new EventManager();

    // Broadcast Receiver that accepts pairing requests from the OTA target device
    private final BroadcastReceiver mPairingRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Only pairing requests from the OTA target are taken; others return before
            // abortBroadcast, so they pass on to other receivers.
            if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (!isOtaTarget(device)) {
                    AviOnLogger.w(TAG, "Pairing request ignored, not the OTA target");
                    return;
                }
                final int type = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.ERROR);
                // Stops lower-priority receivers of this ordered broadcast, such as the system
                // pairing dialog, from handling the request that acceptPairRequest confirms.
                abortBroadcast();

                AviOnLogger.w(TAG, "Pairing type: " + type);
                acceptPairRequest(device);
            }
        }
    };

    // Step 1
    @UiThread(delay = 500)
    protected void fetchToTarget() {
        AviOnLogger.i(TAG, "fetchToTarget " + getAviId());
        BluetoothDevice mBluetoothDevice = null;
        // The stored MAC is converted to the adapter's format first; if there is no adapter or the
        // address fails checkBluetoothAddress, mBluetoothDevice stays null and the failure branch
        // below runs.
        String tmpBLEAddress = MACAddressSanitizer.changeOriginalFormat(getMacAddress());
        if(mBtAdapter!=null && BluetoothAdapter.checkBluetoothAddress(tmpBLEAddress)) {
            AviOnLogger.i(TAG, "Fetch Device " + tmpBLEAddress);
            mBluetoothDevice = mBtAdapter
                    .getRemoteDevice(tmpBLEAddress);
            mBleDevice = mBluetoothDevice;
            // Any old bond with the target is removed before step 2 connects.
            unpairDevice(mBleDevice);
            step2(); // start step2
        }

        // While a battery-powered item is being woken (dfuCheck true), a missing target does not
        // fail step 1.
        if (mBluetoothDevice == null) {
            AviOnLogger.i(TAG, "device not found " + getAviId());
            if(!dfuCheck){
                view.failStep1();
            }
        }
        // Cleared on every call, found or not, so only the first fetch after a wake is spared the
        // failure.
        dfuCheck = false;
    }

    public void startOta() {
        AviOnLogger.i(TAG, "start OTA");
        // Both missing only shows a prompt; the branch below still fails step 2 because mBleDevice
        // is null.
        if (mFilePath == null && mBleDevice == null) {
            view.showMessageLog(getString(R.string.choose_image_or_target_prompt));
        }
        if (mBleDevice != null) {
            waitAndConnectOTA();
        } else {
            Crashlytics.logException(new InterruptedException("step2: Lost target device reference"));
            view.failStep2();
        }
    }

    /**
     * Each call cancels any pending connect timeout, posts a new 30 s one on a fresh Handler, and
     * asks the manager to connect with this object as listener. Both startOta and the set-mode
     * reconnect come through here, so each connect gets its own timeout.
     */
    @UiThread(delay = 1000)
    protected void waitAndConnectOTA() {
        AviOnLogger.i(TAG, "waitAndConnectOTA 1 seg");
        mHandler.removeCallbacks(connectTimeout);
        mHandler = new Handler();
        mHandler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MILLIS);
        OtaUpdateManager.getInstance().connect(mBleDevice, this);
    }

    // -------------cs key ---------------------------------------//
    private void setApplicaitonId() {
        AviOnLogger.i(TAG, "setApplicaitonId");
        // Behaviour values 1 and 4 select application 1 on the chip; any other value leaves the
        // chip setting unchanged.
        if (mUserConfig.getUpgradeBehaviour() == 1 ||
                mUserConfig.getUpgradeBehaviour() == 4) {
            OtaUpdateManager.getInstance().setApplicationOnChip(1);
        }
    }

    /**
     * Called on the transfer-control state. The download starts only when a firmware path exists,
     * the target's address and crystal trim have been read, and the connect did not time out.
     * Starting it cancels the connect timeout, moves to step 3, merges and sends the image in the
     * background, and saves the item as being in DFU status.
     */
    @UiThread
    protected void startDownloading() {
        AviOnLogger.i(TAG, "startDownloading: btAdd: " + mBtAddress + " cytrim: " + mCrystalTrim);
        if (mFilePath == null) {
            return;
        }
        // Address and trim are written into the image by MergeCsKeysToImage, so without them no
        // step 3 starts.
        if (mBtAddress == null || mCrystalTrim == -1) {
            view.showMessageLog(getString(R.string.null_btaddress_xlst));
        } else {
            mHandler.removeCallbacks(connectTimeout);
            if(!step2Timeout) {
                AviOnLogger.i(TAG, "step 3 starting");
                step3();    // start step 3
                new MergeCsKeysToImage().execute(mFilePath);

                // Saving DFU status here lets doIt go straight to step1dfu if the process is
                // started again after the transfer began.
                getHardwareDescriptor().setMeshStatus(MeshStatus.DFU);
                saveStatusChange();
            }
        }
    }

    private void loadUserKeyConfiguration() {
        // Confirmation methods 2 and 4 turn host validation on; every other value turns it off.
        if ((mUserConfig.getConfirmationMethod() == 2)
                || (mUserConfig.getConfirmationMethod() == 4)) {
            OtaUpdateManager.getInstance().setHostValidation(true);
        } else {
            OtaUpdateManager.getInstance().setHostValidation(false);
        }
    }

    /**
     * Finds the key definition whose id matches cskeyId and registers a copy holding the bytes
     * read from the target as a merged key. Nothing happens when the manager has no key list or no
     * id matches. Any exception, including an IndexOutOfBoundsException when values is longer than
     * the new item's value array, is logged and closes the view.
     */
    private void setMergedCskeyValue(int cskeyId, byte[] values) {
        try {
            List<CskeyItem> cskeyList = OtaUpdateManager.getInstance().getCskeyList();
            if (cskeyList == null) {
                return;
            }
            for (CskeyItem cskeyItem : cskeyList) {
                if (cskeyItem.id == cskeyId) {
                    // A new item with the same name, id, offset and length is built so the
                    // definition in the list keeps its own value.
                    CskeyItem newCskey = new CskeyItem(cskeyItem.name,
                            cskeyItem.id, cskeyItem.offset, cskeyItem.length);

                    System.arraycopy(values, 0, newCskey.value, 0, values.length);

                    OtaUpdateManager.getInstance().addMergedCskeyItem(newCskey);
                    break;
                }
            }
        }catch(Exception e){
            AviOnLogger.e(TAG, "Error with cskey on setMergedCskeyValue");
            view.finish();
        }
    }

    /**
     * Loads the CS key definitions for a build id into the manager in the background. A customized
     * XML file, when present, is parsed for that build id; otherwise the bundled raw resource is
     * parsed with DEFAULT_CS_VERSION. On success onPostExecute moves the manager's CS-block reader
     * on from the build-id block.
     */
    private class LoadCskeysFromXmlFileTask extends AsyncTask<Integer, Integer, Boolean> {
        private String mXmlFilepath;

        @Override
        protected Boolean doInBackground(Integer... buildids) {
            AviOnLogger.e("OTAUpdateActivity", "Pskey build id is:" + buildids[0]);
            // Build ids outside 1 to 99 end the task with false; onPostExecute then only logs, so
            // no further CS blocks are read.
            if ((buildids[0] <= 0) || (buildids[0] >= MAX_CS_KEY_NUMBER)) {
                AviOnLogger.e("OTAUpdateActivity", "Pskey BUILDID is not right," + buildids);
                return false;
            }

            CsKeyXmlParser parser = new CsKeyXmlParser();

            ArrayList<CskeyItem> cskeyList = null;

            InputStream in = null;
            File cskeyXmlFile = new File(CsKeyXmlParser.CSKEY_XML_FILE);
            try {
                mXmlFilepath = getString(R.string.default_cskey_db_xml);
                if (cskeyXmlFile.exists()) {
                    // using user customized cskey db xml file
                    in = new FileInputStream(cskeyXmlFile);
                    cskeyList = (ArrayList<CskeyItem>) parser.parse(in, buildids[0]);
                    mXmlFilepath = cskeyXmlFile.getPath();
                } else {
                    in = app.getResources().openRawResource(
                            R.raw.cskey_db);
                    // The bundled resource is always parsed with DEFAULT_CS_VERSION, whatever
                    // build id was read.
                    cskeyList = (ArrayList<CskeyItem>) parser.parse(in, DEFAULT_CS_VERSION);
                }

                if (in != null) {
                    in.close();
                }

                // A parse that yields no items counts as a failure and leaves the manager's key
                // list unchanged.
                if ((cskeyList == null) || (cskeyList.size() <= 0)) {
                    view.showMessageLog(getString(R.string.cskey_db_xml_not_found));
                    return false;
                }

                OtaUpdateManager.getInstance().setCskeyList(cskeyList);
            } catch (FileNotFoundException e) {
                view.showMessageLog(getString(R.string.cskey_db_xml_not_found));

                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                        return false;
                    }
                }
                e.printStackTrace();
                return false;
            } catch (XmlPullParserException e) {
                view.showMessageLog(getString(R.string.cskey_db_xml_parsed_error));

                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                view.showMessageLog(getString(R.string.cskey_db_xml_io_error));
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e2) {
                        e2.printStackTrace();
                    }
                }

                e.printStackTrace();
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The build-id branch of onCsBlockData does not advance the reader itself; this is
            // where the next block read starts, after the key list is in place.
            if (result) {
                view.showMessageLog(getString(R.string.loading_cskey_db_xml));
                // load cskey xml file successfully
                OtaUpdateManager.getInstance()
                        .setNextReadCsBlockState();
                OtaUpdateManager.getInstance()
                        .readNextCsBlock();
            } else {
                AviOnLogger.e(TAG, "Loading cskey XML file ERROR");
            }
        }
    }

    /**
     * Reads the whole firmware file, lets the manager merge the target's address, crystal trim and
     * roots into it, and on success sends the first image chunk.
     */
    private class MergeCsKeysToImage extends
            AsyncTask<String, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            boolean result = false;
            File file = new File(params[0]);
            // The buffer is sized from the file length cast to int and filled by one read call.
            byte[] bufferData = new byte[(int) file.length()];

            try {
                BufferedInputStream in = new BufferedInputStream(
                        new FileInputStream(file));
                in.read(bufferData, 0, bufferData.length);
                // A false result leaves onPostExecute sending nothing; an I/O failure also fails
                // step 3.
                result = OtaUpdateManager.getInstance().setImageData(
                        bufferData, mBtAddress, mCrystalTrim, mIdentityRoot,
                        mEncryptionRoot);
                in.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                ((OTAUViewContext) view).failStep3();
            } catch (IOException e) {
                e.printStackTrace();

                ((OTAUViewContext) view).failStep3();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Only the first chunk is sent here; the manager is asked for each following chunk.
            if (result) {
                // send image chunk
                OtaUpdateManager.getInstance().sendNextImageChunk();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }
    }

    // -------------misc function------------------//
    private void unpairDevice(BluetoothDevice device) {
        // removeBond is reached by reflection, and any failure, including a null device, is caught
        // and logged locally, so unpairing never stops the caller.
        try {
            AviOnLogger.i(TAG, "unpairDevice: " + device.getAddress());
            Method m = device.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
            view.showMessageLog("BOND removed!");
        } catch (Exception e) {
            AviOnLogger.i(TAG, "Unpair error: " + e.toString(), LogType.LOCAL);
        }
    }

    // -------------ota process update------------------//
    @Override
    public void onBtAddressUpdate(String btaddress) {

        // mBtAddress and mCrystalTrim can be set by these callbacks or by onCsBlockData, whichever
        // reports last.
        mBtAddress = btaddress;

        view.showMessageLog(
                getString(R.string.ble_read_btaddress)
                        + getString(R.string.ble_ota_success));
    }

    @Override
    public void onCrystalTrimUpdate(int xtaltrim) {
        mCrystalTrim = xtaltrim;

        view.showMessageLog(
                getString(R.string.ble_read_xlst)
                        + getString(R.string.ble_ota_success));
    }

    @Override
    public void onIdentityRootUpdate(String value) {
        mIdentityRoot = value;
        view.showMessageLog(getString(R.string.ble_identity_root_value)
                + mIdentityRoot);
    }

    @Override
    public void onEncryptionRootUpdate(String value) {
        mEncryptionRoot = value;
        view.showMessageLog(getString(R.string.ble_encryption_root_value)
                + mEncryptionRoot);
    }

    @Override
    public void onBootloaderVersionUpdate(String version) {
        view.showMessageLog(
                getString(R.string.ble_read_boot_loader_version_desc)
                        + getString(R.string.ble_ota_success));
    }

    @Override
    public void onCsrOtaVersionUpdate(String version) {
        view.showMessageLog(getString(R.string.ble_csr_ota_version_desc)
                + getString(R.string.ble_ota_success));

        try {
            // Only a numeric version above 4 starts reading CS blocks from the application: "5"
            // reads, "4" does not, and a non-numeric version is printed and ignored.
            if (Integer.parseInt(version) > 4) {
                readNextCsBlock();
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the next CS-block read to the main thread because callers such as onCsBlockData and
     * onCsrOtaVersionUpdate may not run there.
     */
    @UiThread
    protected void readNextCsBlock() {
        OtaUpdateManager.getInstance().readNextCsBlock();
    }

    @Override
    public void onSoftwareVersionUpdate(String version) {
        view.showMessageLog(getString(R.string.btloader_software_version)
                + version);
    }

    @Override
    public void onApplicationVersionUpdate(String version) {
        view.showMessageLog(getString(R.string.ble_csr_ota_version_desc)
                + getString(R.string.ble_ota_success));
    }

    @Override
    public void onOtaMessageUpdate(int messageId)
    {
        // Ids without a case keep this text and are still shown; only id 7 changes the process,
        // failing step 3 after logging it.
        String msg = "Error id:=" + messageId;
        AviOnLogger.i(TAG, "onOtaMessageUpdate: errorMessageId: " + messageId);
        switch (messageId) {
            case 10:
                msg = getString(R.string.error_message_id_null_service);
                break;
            case 1:
                msg = getString(R.string.error_message_id_readcskey_btaddress);
                break;
            case 2:
                msg = getString(R.string.error_message_id_readcskey_xlst);
                break;
            case 3:
                msg = getString(R.string.error_message_id_readcskey_idroot);
                break;
            case 4:
                msg = getString(R.string.error_message_id_readcskey_encroot);
                break;
            case 5:
                msg = getString(R.string.error_message_id_challenge_response);
                break;
            case 6:
                msg = getString(R.string.error_message_id_enable_ota);
                break;
            case 7:
                msg = getString(R.string.error_message_id_write_to_target);
                Crashlytics.logException(new InterruptedException("step3: " + getString(R.string.error_message_id_write_to_target)));
                view.failStep3();
                break;
            case 8:
                msg = getString(R.string.error_message_id_bl_transfercontrol_notification);
                break;
            case 13:
                msg = "REQUEST_GET_APPLCATION_ONCHIP";
                break;
            case 12:
                msg = getString(R.string.error_message_id_set_application_id);
                break;
            case 30:
                msg = "REQUEST_READ_AUTHENTICATED_CHARACTERISTIC";
                break;
            default:
                break;
        }

        if(msg != null) {
            view.showMessageLog(msg);
        }
    }

    @Override
    public void onConnectionStateUpdate(int state) {
        AviOnLogger.i(TAG, "onConnectionStateUpdate: " + state);
        // All three handled states reset mCSVersion, so the first build-id block of each new
        // connection is accepted.
        if (state == 2) {
            AviOnLogger.i(TAG, "onConnectionStateUpdate: MESSAGE_CONNECTED");
            view.showMessageLog(getString(R.string.gatt_connected_desc));
            mCSVersion = DEFAULT_CS_VERSION;
        } else if (state == 3) {
            AviOnLogger.i(TAG, "onConnectionStateUpdate: MESSAGE_DISCONNECTED");
            view.showMessageLog(getString(R.string.menu_disconnect));
            mCSVersion = DEFAULT_CS_VERSION;
        } else if (state == MESSAGE_UNKNOWN) {
            AviOnLogger.e(TAG, "onConnectionStateUpdate: MESSAGE_UNKNOWN: OTA NOT SUPPORTED !");
            view.showMessageLog(getString(R.string.ble_not_support_ota_feature));
            mCSVersion = DEFAULT_CS_VERSION;
        }
    }

    @Override
    public void onOtaStateUpdate(State.OtaState state) {
        AviOnLogger.i(TAG, "onOtaStateUpdate OtaState: " + state.toString());
        switch (state) {
            case STATE_OTA_INIT_READ_BT_ADDRESS:
                view.showMessageLog(
                        getString(R.string.ble_read_btaddress));
                break;
            case STATE_OTA_INIT_READ_XTAL_TRIM:
                view.showMessageLog(
                        getString(R.string.ble_read_xlst));
                break;
            case STATE_OTA_INIT_READ_IDENTITY_ROOT:
                view.showMessageLog(getString(R.string.ble_read_identity_root));
                break;
            case STATE_OTA_INIT_READ_ENCRYPTION_ROOT:
                view.showMessageLog(getString(R.string.ble_read_encryption_root));
                AviOnLogger.i(TAG, "onOtaStateUpdate STATE_OTA_INIT_READ_ENCRYPTION_ROOT for v4 bootloader");
                view.showMessageLog(getString(R.string.ota_started));
                break;
            // In this state the manager is disconnected and reconnected through waitAndConnectOTA,
            // which also restarts the 30 s connect timeout.
            case STATE_OTA_SET_MODE:
                view.showMessageLog(getString(R.string.ble_boot_loader_mode));
                AviOnLogger.w(TAG, "onOtaStateUpdate STATE_OTA_SET_MODE, disconnect and connect");
                OtaUpdateManager.getInstance().disconnect();
                waitAndConnectOTA();
                break;
            case STATE_OTA_SET_CURRENT_APP:
                view.showMessageLog(getString(R.string.ble_set_onchip_application_desc));
                break;
            // Starting the download from here makes startDownloading depend on the address and
            // trim read earlier in the same session.
            case STATE_OTA_SET_TRANSFER_CTRL:
                view.showMessageLog(getString(R.string.ble_downloading_desc));
                startDownloading();
                break;
            // Reaching transfer complete moves to step 4; the reconnect that finishes it starts in
            // unpairAndExecute and checkForConnection.
            case STATE_OTA_SET_TRANSFER_COMPLETE:
                view.showMessageLog(getString(R.string.ble_download_complete_desc));
                step4();
                break;
            case STATE_OTA_PAUSE_DATA_TRANSFER:
                view.showMessageLog(getString(R.string.ble_download_paused_desc));
                break;
            case STATE_OTA_ABORT_DATA_TRANSFER:
                view.showMessageLog(getString(R.string.ble_download_cancelled_desc));
                break;
            case STATE_OTA_INIT_READ_CHALLENGE:
                view.showMessageLog(getString(R.string.ble_read_challenge_key));
                break;
            case STATE_OTA_WRITE_RESPONSE:
                view.showMessageLog(getString(R.string.ble_respond_challenge_key));
                break;
            case STATE_OTA_READ_CS_BLOCK:
                view.showMessageLog(getString(R.string.ble_read_cs_block));
                break;
            case STATE_OTA_RECONNECT_GATT:
                view.showMessageLog(getString(R.string.reconnect_gatt));
            default:
                break;
        }
    }

    @Override
    public void onOtaProgressUpdate(int percent, int downloadedImageSize,
                                    int totalImageSize) {
        // Only the percentage reaches the view; the byte counts are not used.
        view.onOtaProgressUpdate(percent);
    }

    @Override
    public void onBondStateUpdate(int state) {
        AviOnLogger.e(TAG, "onBondStateUpdate:" + state);
        try {
            // Only the value 17 sets deviceBonded, which connectTimeout uses to stop retrying
            // after step 2; other values only change the message shown.
            if (state == 17) {
                view.showMessageLog(getString(R.string.ble_bonded_state_desc));
                deviceBonded = true;
            } else if (state == 16) {
                view.showMessageLog(getString(R.string.ble_bonding_desc));
            } else {
                view.showMessageLog(getString(R.string.ble_nobond_desc));
            }
        } catch (Exception e) {
            AviOnLogger.e(TAG, "onBondStateUpdate error");
            e.printStackTrace();
        }
    }

    @Override
    public void onOtaTransferControlStatus(short status) {
        // Values other than 0 and 1 only log a message; an unmatched value shows the
        // unknown-status message.
        switch (status) {
            case 15:
                view.showMessageLog(getString(R.string.bl_contransfer_control_inprogress));
                break;
            case 4:
                view.showMessageLog(getString(R.string.bl_contransfer_control_completed));
                break;
            case 5:
                view.showMessageLog(getString(R.string.bl_contransfer_control_failed));
                break;
            case 6:
                view.showMessageLog(getString(R.string.bl_contransfer_control_aborted));
                break;
            case 3:
                view.showMessageLog(getString(R.string.bl_contransfer_control_paused));
                break;
            case 1:
                AviOnLogger.i(TAG, "SET_TRANSFER_CONTROL_READY");
                OtaUpdateManager instance = OtaUpdateManager.getInstance();
                // Everything in this case, including onOtauStarted, runs only when the manager
                // reports support for the bootloader software version; otherwise the ready status
                // has no effect.
                if (instance.getBootloaderSoftwareVersionSupported()) {
                    AviOnLogger.i(TAG, "getBootloaderSoftwareVersionSupported");
                    AviOnLogger.i(TAG, "onOtaTransferControlStatus SET_TRANSFER_CONTROL_READY");
                    instance.registerBootloaderTransferControlNotifiocation();
                    instance.readBootloadVersion();
                    instance.readBootloaderSoftwareVersion();
                    // Each CS key request is followed by a data-transfer read, in this order, so
                    // each read answers the request just before it.
                    if (instance.getReadCskeyFromBootloader()) {
                        instance.readCSKeysFromBootloaderService(21, 1);
                        instance.readDataTransferCharacteristic();

                        instance.readCSKeysFromBootloaderService(22, 2);
                        instance.readDataTransferCharacteristic();

                        instance.readCSKeysFromBootloaderService(23, 17);
                        instance.readDataTransferCharacteristic();

                        instance.readCSKeysFromBootloaderService(24, 18);
                        instance.readDataTransferCharacteristic();
                        AviOnLogger.i(TAG, "getBootloaderSoftwareVersionSupported from V5 onwards");
                    }

                    // onOtauStarted then sets the application id and marks transfer control in
                    // progress.
                    onOtauStarted();
                }
                break;
            case 0:
                instance = OtaUpdateManager.getInstance();
                if (instance.getBootloaderSoftwareVersionSupported()) {
                    AviOnLogger.i(TAG, "onOtaTransferControlStatus SET_TRANSFER_CONTROL_INIT");
                    // With a supported bootloader, the init status reads the data-transfer
                    // characteristic.
                    instance.readDataTransferCharacteristic();
                }
                break;
            default:
                view.showMessageLog(getString(R.string.bl_contransfer_control_unknown));
                break;
        }
    }

    @Override
    public void onCsBlockData(byte[] value) {
        // Values of fewer than two bytes are ignored and the reader is not advanced, since the
        // build id and trim are built from two bytes.
        if ((value == null) || (value.length == 0) || (value.length == 1)) {
            return;
        }

        State.ReadCsBlockState state = State.getReadCsBlockState();
        if (state == null)
            return;

        if (state == State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID) {
            // The first build id after a connection is always accepted because mCSVersion was
            // reset to 0; later ones are accepted only if not larger. For value {0x07, 0x00} the
            // id is 7; a following block giving 9 is then dropped, since 7 >= 9 is false.
            if ((mCSVersion >= ((value[1] << 8) | value[0])) || (mCSVersion == DEFAULT_CS_VERSION)) {
                mCSVersion = (value[1] << 8) | value[0];
                // The reader is advanced by the task's onPostExecute, not by the code after this
                // branch.
                new LoadCskeysFromXmlFileTask().execute(mCSVersion); // load cskey definitions
            } else {
                return;
            }
        } else {
            switch (state) {
                case READ_CS_BLOCK_BT_ADDRESS:
                    String address = "";
                    // The bytes are read in reverse, each as two upper-case hex digits plus a
                    // colon, and the last colon is cut off: {0x01, 0x02, 0x03} gives "03:02:01".
                    for (int ii = (value.length - 1); ii >= 0; ii--) {
                        address += String.format("%02X:", value[ii]);
                    }
                    address = address.substring(0, address.length() - 1);
                    mBtAddress = address;

                    // update value for merged cskey
                    setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf(), value);

                    break;
                case READ_CS_BLOCK_XLST:
                    // Low byte first: {0x34, 0x12} gives 0x1234.
                    mCrystalTrim = (value[1] << 8) | value[0];

                    // update value for merged cskey
                    setMergedCskeyValue(State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf(), value);
                    break;
                case READ_CS_BLOCK_IDENTITY_ROOT:
                    String idroot = "";
                    // Identity and encryption roots keep byte order as lower-case hex with no
                    // separators: {0x0a, 0x1b} gives "0a1b".
                    for (byte aValue : value) {
                        idroot += String.format("%02x", aValue);
                    }
                    mIdentityRoot = idroot;

                    // update value for merged cskey
                    setMergedCskeyValue(
                            State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf(),
                            value);
                    break;
                case READ_CS_BLOCK_ENCRYPTION_ROOT:
                    String encroot = "";
                    for (byte aValue : value) {
                        encroot += String.format("%02x", aValue);
                    }
                    mEncryptionRoot = encroot;

                    // update value for merged cskey
                    setMergedCskeyValue(
                            State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf(),
                            value);
                    break;
                default:
                    view.showMessageLog(getString(R.string.invalid_csblock_id));
                    break;
            }

            // Every block other than the build id, including an unknown one, advances the reader
            // and posts the next read.
            OtaUpdateManager.getInstance().setNextReadCsBlockState();
            readNextCsBlock();
        }
    }

    @Override
    public void onOtauEnabled(boolean enabled) {
        AviOnLogger.i(TAG, "onOtauStarted");
        view.showMessageLog(getString(R.string.ota_started));
        // Tells the manager to switch the target into OTA mode.
        OtaUpdateManager.getInstance().enableOTAMode();

    }

    @Override
    @UiThread
    public void onOtauStarted() {
        AviOnLogger.i(TAG, "onOtauStarted");
        // The application id is set before transfer control is marked in progress.
        setApplicaitonId();
        OtaUpdateManager.getInstance().setTransferControlInProgress();
    }
    //---------------ota util functions---------------------//

    // Step 0
    @UiThread(delay = 500)
    public void doIt() {
        // Removes the step 1 failure timeout that restartProcess may have posted, so a restart
        // that reaches here does not fail later.
        mHandler.removeCallbacks(retryConnectionTimeout);
        retryConnectionTimeout = null;

        // A battery-powered item is first woken through the view; step 1 then starts from
        // startStep1DFU. An item already in DFU status skips to step1dfu.
        if (isBatteryPowered()) { // check dfu status and start if needed
            AviOnLogger.i(TAG, "DFU check");
            dfuCheck = true;
            view.wakeUpForStart();
        } else if (((HardwareDescriptorable) getItem()).getHardwareDescriptor().isOnDFUStatus()) {   // if already in dfu mode, skip step 1
            step1dfu();
        } else {
            step1();
        }
    }

    /**
     * Call from Wake event
     */
    public void startStep1DFU() {
        // Called after a wake event; step1 sends the OTA message again unless the item is in DFU
        // status.
        step1();
    }

    public void batteryDeviceFound() {
        dfuCheck = false;
    }

    /**
     * Runs 2.5 s after the OTA message so the message can go out over the mesh before the BLE
     * service is paused.
     */
    @UiThread(delay = 2_500)
    protected void pauseBLEServiceOnBackground(){
        AviOnLogger.i(TAG, "Pause BLE service");
        app.getBLEService().pause();
        checkNeedForPowerCycle();
    }

    protected void checkNeedForPowerCycle(){
        AviOnLogger.i(TAG, "checkNeedForPowerCycle");
        // With a power cycle, only the adapter is turned off here.
        if(needOTAPowerCycle){
            AviOnLogger.i(TAG, "OTA PowerCycle needed");
            turnOffBLE();
        } else {
            AviOnLogger.i(TAG, "dont need OTA PowerCycle");
            unpairAndExecute();
        }
    }

    @UiThread
    protected void turnOffBLE() {
        AviOnLogger.i(TAG, "turnOffBLE");
        // Only disables the adapter; unpairAndExecute does the rest of the step when it is called.
        mBtAdapter.disable();
    }

    public void unpairAndExecute() {
        AviOnLogger.i(TAG, "unpairAndExecute");
        // At step 1 the target is fetched and step 2 begins; at step 4 the phone rejoins the mesh;
        // at any other step nothing happens.
        if (currentStep == 1) {
            AviOnLogger.i(TAG, "onBLEActivated currentStep 1");
            unpairAndFetch();
        }
        if (currentStep == 4 ) {
            unpairAndReconnect();
        }
    }

    @UiThread
    protected void unpairAndFetch() {
        AviOnLogger.i(TAG, "unpairAndFetch");
        fetchToTarget();
    }

    /**
     * Waits 3 s, disconnects the manager's GATT connection, then either turns off Bluetooth or
     * goes straight on through unpairAndExecute.
     */
    @UiThread(delay = 3_000)
    protected void disconnectGatAndTurnOffBle() {
        AviOnLogger.i(TAG, "disconnectGatAndTurnOffBle");
        OtaUpdateManager.getInstance().disconnect();
        checkNeedForPowerCycle();
    }

    @UiThread(delay = 3_000)
    protected void unpairAndReconnect() {
        AviOnLogger.i(TAG, "unpairAndReconnect");
        // The old bond and cached GATT data are cleared before the BLE service rejoins the mesh.
        unpairDevice(mBleDevice);

        refreshCacheAfterOTA();

        // Leaving OTAU mode before pauseAndResume lets the BLE service start its mesh connection
        // again.
        app.setInOTAUMode(false);
        app.getBLEService().pauseAndResume();

        // Starts the 60 s fallback check; a ConnectionEvent at step 4 cancels it and checks
        // sooner.
        checkForConnectionDelayed();
    }

    @UiThread
    protected void refreshCacheAfterOTA(){
        bleIssuesSolver.refreshBLEDeviceCache(mBleDevice);
    }

    public void onEvent(ConnectionEvent event){
        AviOnLogger.i(TAG, "ConnectionEvent received, state: " + event.isConnected() + " - step: " + currentStep);
        // Events after a failure are ignored; only steps 0 and 4 react to a connection.
        if (event.isConnected() && !isProcessFail() ) {
            AviOnLogger.i(TAG, "ConnectionEvent isConnected && !isProcessFail");
            switch (currentStep){
                case 0:
                    doIt();
                    break;
                case 4:
                    if (event.isConnected()) {
                        // Cancels the 60 s fallback so checkForConnection runs only once for this
                        // reconnect.
                        BackgroundExecutor.cancelAll(REBOOT_TIMEOUT_ID, false);
                        checkForConnection();
                    }
                    break;
            }
        }
    }

    /**
     * Fallback for step 4 when no ConnectionEvent arrives within 60 s.
     */
    @UiThread(delay = REBOOT_TIMEOUT_MILLIS, id = REBOOT_TIMEOUT_ID)
    protected void checkForConnectionDelayed() {
        checkForConnection();
    }

    private boolean needScheduleMigration() {
        // Migration is needed only for a schedulable device that uses V2 schedules while the
        // firmware it had at configuration time did not support them.
        return deviceToMigrate != null
                && !deviceSupportedV2Schedules
                && deviceToMigrate.isScheduleable()
                && deviceToMigrate.usesSchedulesV2();
    }

    @UiThread(delay = 3_000)
    protected void checkForConnection() {
        AviOnLogger.i(TAG, "checkForConnection");

        // Does nothing outside step 4. Without an active mesh, step 4 fails; a battery-powered
        // item is marked as updated without a ping.
        if(currentStep == 4) {
            if (app.getBLEService().isMeshActive()) {
                if (!isBatteryPowered()) {
                    AviOnLogger.i(TAG, "ping " + getAviId() );
                    app.getBLEService().ping(getAviId(), new MessageResponseCallback<MessageResponse>() {
                        @Override
                        public void onMessageEnd(MessageResponse what, MessageResponseCode code) {
                            // A successful ping sets the item's date and then either migrates
                            // schedules and scenes or completes directly; any other response fails
                            // step 4.
                            if (MessageResponseCode.SUCCESS.equals(code)) {
                                app.getBLEService().setCurrentDateToDevice(getAviId());
                                if (needScheduleMigration()) {
                                    // The migration result is not checked; group scenes are
                                    // migrated whatever code comes back.
                                    scheduleAndScenesHelper.migrateDeviceSchedules(itemLocator, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                                        @Override
                                        public void onMessageEnd(AcknowledgeMessageResponse what, MessageResponseCode code) {
                                            migrateGroupsInScenes();
                                        }
                                    });
                                } else {
                                    OTACompleted();
                                }
                            } else {
                                Crashlytics.logException(new InterruptedException("step4: Ping fails"));
                                ((OTAUViewContext) view).failStep4();
                            }
                        }
                    });
                } else {
                    // The firmware version is written to the session without a reply from the
                    // item.
                    forceUpdateVersion();
                    OTACompleted();
                }
            } else {
                Crashlytics.logException(new InterruptedException("step4: Mesh is not available"));
                view.failStep4();
            }
        }
    }

    private void forceUpdateVersion() {
        session.forceUpdateToFirmware(getItem(), getFirmware());
    }

    private void OTACompleted() {
        // Saves the session, sets step 5, notifies the view and stops listening to connection
        // events, so later events cannot restart a step.
        session.save();
        currentStep = 5;
        view.stepFinished();
        eventManager.unregister(this);
    }

    private void migrateGroupsInScenes() {
        List<Group> groups = deviceToMigrate.getGroups();
        // A set is used so a scene shared by several groups gets the item added once; with no
        // groups the process completes at once.
        Set<Scene> scenes = new HashSet<>();
        for (Group group : groups) {
            scenes.addAll(group.getScenes());
        }

        // The updated item is added as a member of every scene reached through the device's
        // groups.
        SceneMember member = new SceneMember((OperableItem) item);

        insertItemInScenes(scenes.iterator(), member);
    }

    private void insertItemInScenes(final Iterator<Scene> sceneIterator, final SceneMember sceneMemberToInsert) {
        // Scenes are added one at a time: each reply, whatever its code, starts the next
        // insertion, and OTACompleted runs when the iterator is empty.
        if (sceneIterator.hasNext()) {
            Scene scene = sceneIterator.next();
            scheduleAndScenesHelper.addSceneMember(scene, sceneMemberToInsert, new MessageResponseCallback<AcknowledgeMessageResponse>() {
                @Override
                public void onMessageEnd(AcknowledgeMessageResponse what, MessageResponseCode code) {
                    insertItemInScenes(sceneIterator, sceneMemberToInsert);
                }
            });
        } else {
            OTACompleted();
        }
    }

    private boolean isOtaTarget(BluetoothDevice device) {
        // Addresses are compared ignoring case; a null device, no target yet, or a null address
        // means not the target.
        return device != null && mBleDevice != null
                && device.getAddress() != null
                && device.getAddress().equalsIgnoreCase(mBleDevice.getAddress());
    }

    /**
     * Confirms the pairing 500 ms after the request; a SecurityException from
     * setPairingConfirmation is logged and the pairing is left to the system.
     */
    @UiThread(delay = 500)
    protected void acceptPairRequest(BluetoothDevice device) {
        try {
            /* Confirm the pairing request */
            device.setPairingConfirmation(true);

        } catch (SecurityException e) {
            Crashlytics.logException(new InterruptedException("step2: SecurityException on setPairingConfirmation(), BLUETOOTH_PRIVILEGED not allowed on this phone"));
        }
    }

    static class PairingRequest extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ACTION_PAIRING_REQUEST")) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                device.setPairingConfirmation(true);
            }
        }
    }

    /**
     * Restarts from step 1 with the phone back in the mesh. If doIt does not run within 60 s to
     * remove the runnable below, step 1 fails.
     */
    public void restartProcess() {
        resetCurrentStep();
        app.setInOTAUMode(false);
        app.getBLEService().pauseAndResume();

        view.step1();
        retryConnectionTimeout = new Runnable() {
            @Override
            public void run() {
                ((OTAUViewContext) view).failStep1();
            }
        };
        mHandler.postDelayed(retryConnectionTimeout, REBOOT_TIMEOUT_MILLIS);
    }

    // Step 1 dfu (already in dfu mode)
    private void step1dfu() {
        view.step1dfu();
    }

    // Step 1
    @UiThread(delay = RESTART_DEVICE_DELAY)
    protected void dfuModeDelayed() {
        // Runs 10 s after step1 when the item already reports DFU status.
        AviOnLogger.i(TAG, "dfuModeDelayed");
        startDFUMode();
    }

    private void startDFUMode() {
        AviOnLogger.i(TAG, "Send OTA msg");
        app.getBLEService().ota(getAviId());
        app.setInOTAUMode(true);
        pauseBLEServiceOnBackground();
    }

    private void step1() {
        AviOnLogger.i(TAG, "step 1");
        currentStep = 1;
        view.step1();
        // An item already in DFU status gets the OTA message only after the 10 s delay.
        if (isOnDFUStatus()) {
            dfuModeDelayed();
        } else {
            startDFUMode();
        }
    }

    // Step 2
    private void step2() {
        // A new step 2 resets retries and the timeout flag so connectTimeout counts from zero.
        currentStep = 2;
        retryOTAAttempt = 0;
        step2Timeout = false;
        view.step2();

        // Exceptions thrown while starting the connection fail step 2; later failures arrive
        // through the listener callbacks.
        try {
            startOta();
        } catch (Exception e) {
            e.printStackTrace();
            AviOnLogger.e(TAG, "Error starting OTA");
            Crashlytics.logException(new InterruptedException("step2: Unexpected error starting OTA process: "
                    + e.getLocalizedMessage()));
            view.failStep2();
        }
    }

    // Step 3
    private void step3() {
        currentStep = 3;
        view.step3();
    }

    // Step 4
    private void step4() {
        currentStep = 4;
        view.step4();
    }

    @Override
    public void initialConfiguration(Firmware firmware) {
        // Registered before super.initialConfiguration, so events start reaching onEvent from here
        // on.
        eventManager.register(this);

        super.initialConfiguration(firmware);

        // Only items with a hardware descriptor get a firmware path and a power-cycle setting;
        // otherwise the path stays empty and the check below finishes the view.
        if (isHardwareDescriptorable()) {
            firmwareFilepath = FirmwareManager.getFirmwarePath(firmware);
            needOTAPowerCycle = hardwareDescriptorUtils.getProduct().needOtaPowerCycle();
        }

        AviOnLogger.i(TAG, "MAC address: " + getMacAddress());

        // The manager must be initialized here before any getInstance call in the steps.
        OtaUpdateManager.initialize(app);
        BluetoothManager bluetoothManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        mBtAdapter = bluetoothManager.getAdapter();

        try {
            AviOnLogger.i(TAG, "get firmware from: " + firmwareFilepath, LogType.LOCAL);
            File ptrFile = new File(firmwareFilepath);
            // A missing firmware file finishes the view and leaves mFilePath null.
            if (!ptrFile.exists()){
                throw new Exception("firmware not found");
            }
            mFilePath = ptrFile.getPath();
        } catch (Exception e) {
            AviOnLogger.i("OTA", "File not found");
            view.finish();
        }

        mUserConfig = new UserKeyConfiguration();
        File userKeyConfig = new File(OtaUpdateManager.USER_KEYS_CONFIGURATION);
        // A user key file at the manager's path takes precedence over the bundled resource.
        if (userKeyConfig.exists()) {
            /* use user customized user key file. */
            mUserConfig.load(OtaUpdateManager.USER_KEYS_CONFIGURATION);
        } else {
            /* use default user key configuration file. */
            mUserConfig.load(app.getResources().openRawResource(
                    R.raw.userkey));
        }

        loadUserKeyConfiguration();

        // The receiver stays registered until leaveOTA unregisters it.
        app.registerReceiver(mPairingRequestReceiver,
                new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));

        // The device and its V2 schedule support are captured now, before the update, for the
        // migration in step 4.
        if (isDevice()) {
            deviceToMigrate = getDeviceItem();
            deviceSupportedV2Schedules = deviceToMigrate.hasScenesFirmware();
        }
    }

    public void leaveOTA() {
        // Releases everything set up in initialConfiguration; unregisterReceiver throws if the
        // receiver is not registered, so this should run once per configuration.
        OtaUpdateManager.getInstance().destroy(app);

        app.setInOTAUMode(false);
        // The BLE service is restarted only when the mesh is not active.
        if(!app.getBLEService().isMeshActive()){
            app.getBLEService().pauseAndResume();
        }
        unpairDevice(mBleDevice);
        app.unregisterReceiver(mPairingRequestReceiver);
        eventManager.unregister(this);
    }

    public boolean isOnDFUStatus() {
        return getHardwareDescriptor().isOnDFUStatus();
    }

    private void saveStatusChange() {
        // Persists the session and notifies the changes listener and changes service that the item
        // changed.
        session.save();

        ChangesListener.getInstance().notifyChanges(item);
        AviOnApplication.getInstance().getChangesService().itemUpdated(getItem());
    }

}
