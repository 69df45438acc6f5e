/*
 * Runs as a bound Android service that forwards every lighting, scene, schedule, sensor and
 * network request to one of three gateways. The gateway is chosen fresh on each call: the mesh
 * gateway when a bridge mesh is active, the RAB gateway when the session has a RAB online, and
 * otherwise a null gateway that stands in for both. A local-broadcast receiver follows app
 * foreground and background changes, scheduling a delayed pause through a shared Handler and
 * cancelling it on resume. The receiver is registered after injection or on restart, and is
 * unregistered in close, with a flag guarding against double registration. Pause, resume and scan
 * control go straight to the bridge controller, while message calls go through the selected
 * gateway.
 */
package com.alvafen.app.ble;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnLifecycleHandler;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.Environment;
import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.ble.Bridge.BLEBridge;
import com.alvafen.app.ble.Bridge.BridgeController;
import com.alvafen.app.ble.gateway.NullMeshServiceGateway;
import com.alvafen.app.ble.gateway.rab.RabGateway;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.FirmwareVersionMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.ble.response.SensorMessageResponse;
import com.alvafen.app.ble.response.event.FirmwareVersionPushEvent;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.HardwareDescriptorable;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.Transition;
import com.alvafen.domain.User;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.event.EventManager;
import com.alvafen.util.DateUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EService;

/**
 * The annotation processor builds a generated subclass that injects the Bean fields and then calls
 * the AfterInject method. Code that starts the service therefore goes through that generated
 * class.
 */
@EService
public class BluetoothLeService extends Service {

    // ============================================================= CONSTANTS
    public static final int MIN_DEVICE_ID     = 0x8080;
    /**
     * Device addresses run from MIN_DEVICE_ID up to this bound, and group addresses start at
     * MIN_GROUP_ID. They are public so that other classes can check IDs against them.
     */
    public static final int MAX_DEVICE_ID     = 0xFF7F;
    public static final int MIN_GROUP_ID      = 0x0100;
    public static final int MIN_SCENE_ID      = 1;
    public static final int MIN_SCHEDULE_ID   = 1;
    public static final int MIN_DIM_VALUE     = 0;
    public static final int MAX_DIM_VALUE     = 255;
    public static final int MIN_RGB_VALUE     = 0;
    public static final int MAX_RGB_VALUE     = 360;
    public static final int MIN_WHITE_VALUE   = 2700;
    public static final int MAX_WHITE_VALUE   = 6500;
    /**
     * The fade bounds are in milliseconds and are applied by setFadeTime. The white bounds are
     * applied by white, and dim and fanSpeed clamp to the same 0 to 255 range as the dim
     * constants.
     */
    public static final int MIN_FADE_VALUE    = 200;
    public static final int MAX_FADE_VALUE    = 5000;

    public static final int SENSOR_MODE              = 0x15;
    public static final int SENSOR_TIME_D1_VALUE     = 0x03;
    public static final int SENSOR_TIME_D2_VALUE     = 0x04;
    public static final int SENSOR_SENSITIVITY_VALUE = 0x05;
    public static final int SENSOR_LUX_VALUE         = 0x06;
    public static final int SENSOR_DIMMING_T1_VALUE  = 0x08;
    public static final int SENSOR_DIMMING_T2_VALUE  = 0x09;
    public static final int SENSOR_CCT_T1            = 0x18;
    public static final int SENSOR_CCT_T2            = 0x19;
    public static final int SENSOR_DAYLIGHT_MODE     = 0x1A;
    public static final int CANDLELIGHT              = 0x0E;
    public static final int CREE_BACKLIGHT_RGB       = 0x12;
    public static final int CREE_BACKLIGHT_ON_OFF    = 0x13;
    public static final int CREE_BACKLIGHT_TONE      = 0x14;
    public static final int OTA_SERVICE              = 0x11;

    private static final String TAG = BluetoothLeService.class.getSimpleName();
    /**
     * The delay before pausing after the app goes to background comes from Environment.
     * Handler.postDelayed treats it as milliseconds.
     */
    private static final int PAUSE_DELAY = Environment.TIMEOUT_DISCONNECT_BACKGROUND;
    /**
     * Used instead of PAUSE_DELAY for a single background event when extendDisconnectPeriod is
     * set, giving 30 seconds before the bridge is disconnected.
     */
    private static final int EXTENDED_PAUSE_DELAY = 30000;

    /**
     * Each service instance creates its own EventManager, and ping posts firmware version events
     * to it.
     */
    private EventManager eventManager = new EventManager();

    /**
     * A one-shot flag: the next BACKGROUND status reads it, clears it and uses the longer delay.
     * Later background events fall back to PAUSE_DELAY unless a caller sets it again.
     */
    private boolean extendDisconnectPeriod = false;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the service, which is
     * the main thread for a Service. The delayed pause therefore runs there.
     */
    private final Handler mPauseHandler = new Handler();
    /**
     * This single Runnable instance is both what gets posted and what resume removes. Keeping one
     * instance lets removeCallbacks cancel a pending pause.
     */
    private final Runnable mPauseRunnable = new Runnable() {
        @Override
        public void run() {
            AviOnLogger.i(TAG, "mPauseRunnable");
            pause();
        }
    };

    /**
     * Tracks whether statusChangedReceiver is currently registered with LocalBroadcastManager.
     * registerStatusChangeReceiver sets it, and close clears it after unregistering.
     */
    private boolean statusChangedReceiverRegistered = false;
    /**
     * Listens for in-process AviOnLifecycleHandler.STATUS_CHANGED broadcasts. A background status
     * schedules a pause; any other status, including null, resumes scanning unless the app is in
     * OTAU mode.
     */
    private final BroadcastReceiver statusChangedReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // The status arrives as a Serializable extra. BACKGROUND.equals(status) is called on
            // the enum constant, so a missing extra gives false and takes the resume branch.
            AviOnLifecycleHandler.AppStatus status = (AviOnLifecycleHandler.AppStatus) intent.getSerializableExtra(AviOnLifecycleHandler.STATUS_EXTRA);
            AviOnLogger.i(TAG, "statusChangedReceiver: " + status);
            // We disconnect with a delay once the app goes to background
            if (AviOnLifecycleHandler.AppStatus.BACKGROUND.equals(status)) {
                // Example: setExtendDisconnectPeriod(true) followed by a background event posts
                // the pause after 30000 ms and resets the flag. A second background event then
                // uses PAUSE_DELAY.
                if (extendDisconnectPeriod) {
                    extendDisconnectPeriod = false;
                    AviOnLogger.i(TAG, "statusChangedReceiver, EXTENDED_PAUSE_DELAY");
                    mPauseHandler.postDelayed(mPauseRunnable, EXTENDED_PAUSE_DELAY);
                } else {
                    AviOnLogger.i(TAG, "statusChangedReceiver, PAUSE_DELAY");
                    mPauseHandler.postDelayed(mPauseRunnable, PAUSE_DELAY);
                }
            } else {
                // While the app is in OTAU mode, returning to foreground leaves the bridge state
                // alone, so a firmware transfer is not interrupted by a new scan.
                if (!AviOnApplication.getInstance().isInOTAUMode()) {
                    resume();
                }
            }
        }
    };

    // ============================================================= MEMBERS
    @Bean protected AviOnSession session;
    /**
     * The four Bean fields are injected by the generated subclass before initializeGateway runs.
     * safe depends on session, bridgeController and both gateways being set.
     */
    @Bean
    protected BridgeController bridgeController;
    @Bean
    protected RabGateway mRabGateway;
    @Bean
    protected NullMeshServiceGateway mNullMeshServiceGateway;
    /**
     * Returned from every onBind call, so all bound clients share this one service instance
     * through LocalBinder.getService.
     */
    private final IBinder mBinder = new LocalBinder();

    // ============================================================= CLASSES

    public class LocalBinder extends Binder {
        /**
         * Gives in-process clients the service object itself, so they call its public methods
         * directly rather than through IPC.
         */
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * Only the enum itself is declared here; none of the methods in this class take a CommandType.
     */
    public enum CommandType {
        POWER,
        DIM,
        WHITE,
        RGB,
        RGBW,
        FANSPEED,
        UNKNOWN;
    }

    public enum SceneAction {
        SCENE_STOP,
        SCENE_START,
        SCENE_BACKGROUND,
        SCENE_RESUME
    }

	/**
	 * The byte value is what sensorDaylightMode passes on to the gateway, inside the enum
	 * constant.
	 */
	public enum SensorDaylightMode {
        DISABLED(0x00),
        NIGHT_ENABLE(0x03);

        private byte value;

        SensorDaylightMode(int value) {
            // The int constructor argument is narrowed to a byte. Both constants fit in a byte, so
            // their values are unchanged.
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }
	
	public enum EatonSensorMode {
		AUTO,
		DISABLE_ON,
		DISABLE_OFF,
		TEST_MODE;
	}

    /**
     * Each constant supplies its code as a two-digit hex string and a display name. getCode turns
     * the string into the byte that countdown requests carry.
     */
    public enum CountdownAction {
        ON {
            @Override
            public String getHexaCode() {
                return "FF"; 
            }
            
            @Override
            public String toString() {
                return "On";
            }
        },
        OFF {
            @Override
            public String getHexaCode() {
                return "00";
            }
            
            @Override
            public String toString() {
                return "Off";
            }
        },
        FLASH {
            @Override
            public String getHexaCode() {
                return "05";
            }
            
            @Override
            public String toString() {
                return "Flash";
            }
        };

        public byte getCode() {
            // Example: FF decodes as 0xFF, which is 255, and byteValue gives -1; 05 gives 5 and 00
            // gives 0. The raw byte is what matters, not the signed int value.
            return Integer.decode("0x" + getHexaCode()).byteValue();
        }
        
        public abstract String getHexaCode();
        public abstract String toString();
    }

    // ============================================================= ANDROID EVENTS

    /**
     * Will be called when binding is successful.
     * @param intent Binder intent
     * @return Returns the mBinder IBinder which we will use to communicate with this service
     */

    @Override
    public IBinder onBind(Intent intent) {
        // Binding does not start scanning. Scanning begins through resume, restart, startScan or
        // BLEisOn.
        return mBinder;
    }

    /**
     * Will be called when unbinding is successful.
     * @param intent The intent
     * @return We return super.onUnbind(intent)
     */

    @Override
    public boolean onUnbind(Intent intent) {
        AviOnLogger.d(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    /***
     * Will be called when the service is destroyed. Closes the BLE service.
     */
    @Override
    public void onDestroy() {
        AviOnLogger.d(TAG, "onDestroy");
        // close unregisters the status receiver before the service is torn down, so no late
        // broadcast reaches a destroyed service.
        close();
        super.onDestroy();
    }

    /**
     * Will be called when the application's task has been removed, for example when the user
     * removes the app from the recent apps list. Stops the BLE service.
     *
     * @param rootIntent The original root Intent that was used to launch the task that is being removed
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        AviOnLogger.d(TAG, "onTaskRemoved");
        // Removing the task only pauses the bridge and scanning. The receiver stays registered,
        // and the service object is not destroyed here.
        stopBLE();
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returns START_STICKY, so the service is restarted (with a null intent) if it is killed
     * by the system.
     *
     * @param intent If this service was restarted after being killed, then intent will be null
     * @param flags This is either 0, or one of the following: START_FLAG_REDELIVERY or
     *              START_FLAG_RETRY
     * @param startId A unique integer representing this specific request to start
     * @return START_STICKY
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY makes the system recreate the service after it is killed. The generated
        // subclass's AfterInject step then registers the service and the receiver again.
        return START_STICKY;
    }

    /**
     * Runs once the Bean fields are injected. It publishes this instance to AviOnApplication and
     * starts listening for foreground and background changes.
     */
    @AfterInject
    protected void initializeGateway() {
        AviOnLogger.i(TAG, "Initializing BLE service");
        AviOnApplication.getInstance().setBLEService(this);
        registerStatusChangeReceiver();
    }

    // =============================================================================================
    //                                          BLE
    // =============================================================================================

    private BluetoothLeServiceGateway safe() { return safe(true); }

    /**
     * Chooses the gateway for a single request. Mesh wins over RAB when both are available, and
     * either one requires an authenticated session. When neither applies, the null gateway is
     * returned and, if notify is true, ON_MESSAGE_NOT_SENT is broadcast. The result is never null,
     * so callers chain on it without checks.
     */
    protected BluetoothLeServiceGateway safe(boolean notify) {
        BluetoothLeServiceGateway gateway = null;

        if (session.isAuthenticated()){
            // If full UI mode makes isMeshActive true while getMeshGateway returns null, gateway
            // stays null and the RAB branch is skipped. Execution then falls through to the null
            // gateway below.
            if (isMeshActive()) {
                gateway = bridgeController.getMeshGateway();
            } else if (session.hasRabOnline()) {
                gateway = mRabGateway;
            }
        }

        if (gateway == null) {
            // No gateway available, use the NullMeshServiceGateway instead
            gateway = mNullMeshServiceGateway;
            // dim passes false here, so continuous dim changes with no gateway do not raise a
            // not-sent broadcast for every value.
            if(notify) {
                BluetoothLeServiceAction.ON_MESSAGE_NOT_SENT.send();
            }
        }
        return gateway;
    }

    // ============================================================= Utils

    public boolean isMeshActive() {
        // Full UI mode alone counts as an active mesh. Otherwise the bridge must have a mesh
        // gateway and also be connected.
        return (User.getInstance().isFullUiMode() ||
                (bridgeController.getMeshGateway() != null &&
                        bridgeController.isBridgeConnected()));
    }

    // ============================================================= Flows

    public void discover(boolean isManual) {
        // Like the other forwarding methods, this calls safe at the moment of the request. A
        // bridge that connects or drops between two calls changes the gateway used.
        safe().discover(isManual);
    }

    public void claim(int macId, UUID netKey) {
        AviOnLogger.i(TAG, "Claim device with deviceId: " + macId + " and uuid: " + netKey);
        safe().claim(macId, netKey);
    }

    public void unclaim(int macId) {
        AviOnLogger.i(TAG, "Unclaim device " + macId);
        safe().unclaim(macId);
    }

    public void ota(int aviId) {
        AviOnLogger.i(TAG, "Enter in OTAU mode via mesh");
        // The log line mentions the mesh, but the request goes through whichever gateway safe
        // returns, and that may be the RAB or the null gateway.
        safe().ota(aviId);
    }

    // ============================================================= Messages

    public void sendRawMessage(int id, byte[] data, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Send raw message");
        safe().sendRawMessage(id, data, callback);
    }

    public void ping(final int aviId, final MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Ping device " + aviId);
        // Wraps the caller's callback so that a successful ping also posts its version as a
        // firmware push event before the caller is notified.
        safe().ping(aviId, new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode responseCode) {
                // The response is cast before the success check. Any gateway answering a ping must
                // therefore hand back a PingMessageResponse or null.
                PingMessageResponse ping = (PingMessageResponse) response;
                if(responseCode.isSuccess()){
                    // The fourth version argument is fixed at 0 because a ping reply supplies only
                    // major, minor and patch.
                    FirmwareVersionMessageResponse firmwareVersionResponse =
                            new FirmwareVersionMessageResponse(ping.getMajor(), ping.getMinor(), ping.getPatch(), 0);
                    eventManager.post(new FirmwareVersionPushEvent(aviId, firmwareVersionResponse));
                }
                // The caller's callback is optional, and it receives the original ping response
                // and code, not the built firmware response.
                if(callback != null) callback.onMessageEnd(response, responseCode);
            }
        });
    }

    public void readDate(int aviId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read date device " + aviId);
        safe().readDate(aviId, callback);
    }

    public void readTime(int aviId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read time device " + aviId);
        safe().readTime(aviId, callback);
    }

    public void setDate(int aviId, Date date, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Set date " + date.toString() + " device " + aviId);
        safe().setDate(aviId, date, callback);
    }

    public void power(int aviId, boolean isOn) {
        AviOnLogger.i(TAG, "Change power for device " + aviId + " to " + isOn);
        safe().power(aviId, isOn);
    }
    
    public void enableCandlelight(int aviId, boolean enable, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Change candlelight mode for device " + aviId + " to " + enable);
        safe().enableCandlelight(aviId, enable, callback);
    }

    /**
     * The value is clamped to 0 to 255 before sending. For example, 300 becomes 255 and -5 becomes
     * 0.
     */
    public void dim(int aviId, int value) {
        value = Math.min(value, 255);
        value = Math.max(value, 0);

        AviOnLogger.i(TAG, "Change dim for device " + aviId + " to " + value);
        // Uses safe(false), so a dim sent with no gateway reaches the null gateway silently.
        safe(false).dim(aviId, value);
    }

    public void fanMode(int aviId, int value) {
        AviOnLogger.i(TAG, "Change fanMode for device " + aviId + " to " + value);
        safe().fanMode(aviId, value);
    }

    public void fanSpeed(int aviId, int value) {
        // Fan speed uses the same 0 to 255 clamp as dim but still notifies when there is no
        // gateway. For example, 400 is sent as 255.
        value = Math.min(value, 255);
        value = Math.max(value, 0);
        AviOnLogger.i(TAG, "Change fan speed for device " + aviId + " to " + value);
        safe().fanSpeed(aviId, value);
    }

    public void setFadeTime(int aviId, int fadeTimeMs) {
    	// Clamps the fade to 200 to 5000 ms. For example, 100 becomes 200 and 8000 becomes 5000.
    	fadeTimeMs = Math.min(fadeTimeMs, MAX_FADE_VALUE);
    	fadeTimeMs = Math.max(fadeTimeMs, MIN_FADE_VALUE);
    	safe().setFadeTime(aviId, fadeTimeMs);
    }
    
    public void readFadeTime(int aviId, MessageResponseCallback callback){
    	AviOnLogger.i(TAG, "Read fade time from device " + aviId);
    	safe().readFadeTime(aviId, callback);
    }


    public void white(int aviId, int temperature) {
        // Clamps the colour temperature to 2700 to 6500. For example, 2000 is sent as 2700.
        temperature = Math.min(temperature, MAX_WHITE_VALUE);
        temperature = Math.max(temperature, MIN_WHITE_VALUE);

        AviOnLogger.i(TAG, "Change white for device " + aviId + " to " + temperature);
        safe().white(aviId, temperature);
    }
    
    /**
     * rgb and rgbw forward the channel values unclamped, so the gateway sees whatever the caller
     * passed.
     */
    public void rgb(int aviId, int red, int green, int blue) {
        AviOnLogger.i(TAG, "Change rgb color for device " + aviId + " to rgb(" + red + ", " + green + ", " + blue + ")");
        safe().rgb(aviId, red, green, blue);
    }

    public void rgbw(final int aviId, int red, int green, int blue, int white) {
        AviOnLogger.i(TAG, "Change rgbw color for device " + aviId + " to rgbw(" + red + ", " + green + ", " + blue + ", " + white + ")");
        safe().rgbw(aviId, red, green, blue, white);
    }
    
    public void readDim(int aviId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read dim from device " + aviId);
        safe().readDim(aviId, callback);
    }
    
    public void readColor(int aviId, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read color from device " + aviId);
        safe().readColor(aviId, callback);
    }
    
    public void countdown(int aviId, int hour, int minute, CountdownAction action) {
        AviOnLogger.i(TAG, "Set countdown for device " + aviId + " to {" + hour + ", " + minute + ", " + action + "}");
        safe().countdown(aviId, hour, minute, action);
    }

    public void resetCountdown(int aviId) {
        AviOnLogger.i(TAG, "Reset countdown for device " + aviId);
        // A reset is an ordinary countdown of zero hours and zero minutes with the OFF action,
        // sent through the same gateway path.
        countdown(aviId, 0, 0, CountdownAction.OFF);
    }

    // ============================================================= Schedules

    public void setCurrentDateToDevice(int aviId) {
        AviOnLogger.i(TAG, "Set current date on device " + aviId + " date: " + new Date().toString());
        // The logged date comes from new Date(), while the value sent comes from DateUtils, and no
        // callback is attached.
        safe().setDate(aviId, DateUtils.get().now(), null);
    }

    @Deprecated
    public void getScheduleQuantity(int aviId, MessageResponseCallback<CountMessageResponse> callback) {
        AviOnLogger.i(TAG, "get schedules quantity for device " + aviId);
        BluetoothLeServiceGateway sf = safe();
        sf.getScheduleCount(aviId, callback);
    }

    @Deprecated
    public void deleteAllSchedules(int aviId, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "delete all schedules on device " + aviId);
        BluetoothLeServiceGateway sf = safe();
        sf.deleteSchedules(aviId, callback);
    }

    public void associateSchedule(Map<Schedule, List<OperableItem>> scheduleWhere, MessageResponseCallback<AcknowledgeMessageResponse> callback,
                                  boolean resetFirst, int quantity, boolean isSequential, Schedule gadgetScheduleData) {
        AviOnLogger.i(TAG, "associate schedules");
        BluetoothLeServiceGateway sf = safe();
        sf.insertSchedule(scheduleWhere, callback, resetFirst, quantity, isSequential, gadgetScheduleData);
    }

    public void removeSchedule(Map<Schedule, List<OperableItem>> scheduleWhere, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "delete schedules");
        BluetoothLeServiceGateway sf = safe();
        sf.removeSchedule(scheduleWhere, callback);
    }

    public void readSchedule(int aviId, int scheduleIndex, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read schedule id " + scheduleIndex + " from device " + aviId);
        safe().readSchedule(aviId, scheduleIndex, callback);
    }

    public void countSchedule(int aviId, MessageResponseCallback<CountMessageResponse> callback) {
        AviOnLogger.i(TAG, "Count schedules from device " + aviId);
        safe().countSchedules(aviId, callback);
    }

    // ============================================================= Scenes


    public void readScene(int aviId, int sceneIndex, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Read scene id " + sceneIndex + " from device " + aviId);
        safe().readScene(aviId, sceneIndex, callback);
    }

    public void countScene(int aviId, MessageResponseCallback<CountMessageResponse> callback) {
        AviOnLogger.i(TAG, "Count scenes from device " + aviId);
        safe().countScenes(aviId, callback);
    }

    // ============================================================= Commands

    public void configureSunriseSunset(List<SunConfiguration> configurations, int bgScheduleId){
        AviOnLogger.i(TAG, "insert sun configuration " + bgScheduleId);
        safe().insertSunriseSunset(configurations, bgScheduleId);
    }

    public void insertCurrentSunriseSunset(int aviId, SunConfiguration configuration) {
        AviOnLogger.i(TAG, "insert current sun configuration on target " + aviId);
        safe().insertCurrentSunriseSunset(aviId, configuration);
    }

    public void removeGroup(int groupId) {
        AviOnLogger.i(TAG, "remove group " + groupId);
        safe().removeGroup(groupId);
    }

    public void addDevicesToGroup(int groupId, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "add device to group " + groupId + ", size: " + devices.size());
        safe().addDevicesToGroup(groupId, devices, callback);
    }

    public void removeDevicesFromGroup(int groupId, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "remove device from group " + groupId + ", size: " + devices.size());
        safe().removeDevicesFromGroup(groupId, devices, callback);
    }

    public void getGroupCount(int aviId, MessageResponseCallback<CountMessageResponse> callback) {
        AviOnLogger.i(TAG, "get group count for device " + aviId);
        safe().getGroupCount(aviId, callback);
    }

   public void stopScene(Scene scene) {
       AviOnLogger.i(TAG, "start scene " + scene.getAviId());
       // Stop and start both go through writeScene and differ only in the SceneAction argument.
       safe().writeScene(scene, SceneAction.SCENE_STOP);
   }

   public void startScene(Scene scene) {
       AviOnLogger.i(TAG, "start scene " + scene.getAviId());
       safe().writeScene(scene, SceneAction.SCENE_START);
   }

    public void addScene(Scene scene, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "add scene " + scene.getAviId());
        safe().insertScene(scene, callback);
    }

    public void updateSceneTransition(Scene scene, Transition transition, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "update Trasition on Scene" + scene.getAviId());
        safe().updateSceneTransition(scene, transition, callback);
    }


    /**
     * Deletion takes the scene id plus its members, so the gateway receives the member list along
     * with the id.
     */
    public void removeScene(int id, List<SceneMember> sceneMembers, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "remove scene " + id);
        safe().deleteScene(id, sceneMembers, callback);
    }


    public void associate(Controller controller, MessageResponseCallback callback, int bufferIndex) {
        AviOnLogger.i(TAG, "associate controller " + controller.getAviId() + " - pos: " + bufferIndex);
        safe().associate(controller, callback, bufferIndex);
    }

    public void disassociate(Controller controller, MessageResponseCallback callback, int bufferIndex) {
        AviOnLogger.i(TAG, "disassociate controller " + controller.getAviId() + " - pos: " + bufferIndex);
        safe().disassociate(controller, callback, bufferIndex);
    }

    // ============================================================= Rab
    public void scanWifi(int id, final MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Scan available wifi networks for rabid " + id);
        safe().scanWifi(id, callback);
    }

    /**
     * The Wi-Fi name is logged, but the password is passed only to the gateway.
     */
    public void configureRab(int rabId, String wifiName, int securityType, String password, int position) {
        AviOnLogger.i(TAG, "Configure wifi " + wifiName + " for " + rabId);
        safe().configureRab(rabId, wifiName, securityType, password, position);
    }

    /**
     * Unlike its neighbours, this forwards without writing a log line.
     */
    public void readRabStatus(int id, final MessageResponseCallback callback) {
        safe().readRabStatus(id, callback);
    }

    public void readIP(Rab rab, MessageResponseCallback<RabIPMessageResponse> callback) {
        AviOnLogger.i(TAG, "Read Rab IP with targetId " + rab.getAviId());
        safe().readIP(rab, callback);
    }

    public void sendEnvironment(Rab rab, MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Send environment prefix to Rab targetId " + rab.getAviId());
        safe().sendEnvironment(rab, callback);
    }

    public void cancelDataStream(final int targetId) {
        AviOnLogger.i(TAG, "cancelDataStream for " + targetId);
        // The callback ignores the response and code and only logs, so callers get no completion
        // signal from cancelDataStream.
        safe().cancelDataStream(targetId, new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode code) {
                AviOnLogger.i(TAG, "Data Stream cancelled for " + targetId);
            }
        });
    }

    // =============================================================
	/*
     * sensorTimer sets the timer for the PIR/Daytime sensors
	 */
    public void sensorTimer(int targetID, int whichDelay, int delay, int maxDimValue, int gradualDimTimer,
                            MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set sensor timer for device " + targetID + " position " + whichDelay);
        // Each sensor and backlight method below logs and forwards its arguments unchanged to the
        // matching gateway method. No range checks are done here.
        safe().sensorTimer(targetID, whichDelay, delay, maxDimValue, gradualDimTimer, callback);
    }

    /*
     * sensorSensitivity sets the sensitivity for the PIR/Daytime Sensors
	 */
    public void sensorSensitivity(int targetID, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set sensor sensitivity for device " + targetID + " sensitivity " + sensitivity);
        safe().sensorSensitivity(targetID, sensitivity, callback);
    }

    /*
     * sensorDimming gives the dimming value and time for T1 (initial dimming)
	 * and the gradual dimming for T2
	 */
    public void sensorDimming(int targetID, int whichDialler, int delay, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set sensor Dimming for device " + targetID + " value " + delay + " position " + whichDialler);
        safe().sensorDimming(targetID, whichDialler, delay, callback);
    }

    /*
     * sensorCCT gives the Color temperature value and time for CCTT1 (CCT at
	 * time 1) and the CCT at T2
	 */
    public void sensorCCT(int targetID, int whichCCT, int cctValue, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set sensor Dimming for device " + targetID + " value " + cctValue + " position " + whichCCT);
        safe().sensorCCT(targetID, whichCCT, cctValue, callback);
    }

    /*
     * sensorDaylightMode sets the Daylight Mode for the sensor
     */
    public void sensorDaylightMode(int targetID, SensorDaylightMode daylightMode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set sensor daylight mode: " + targetID);
        safe().sensorDaylightMode(targetID, daylightMode, callback);
    }

    /*
     * read Sensor Timer value at the given position
	 */
    public void readSensorTimer(int targetID, int timerPosition, MessageResponseCallback<SensorMessageResponse> callback) {
        AviOnLogger.d(TAG, "readSensorMcWongTimer device id: " + targetID + " position: " + timerPosition);
        safe().readSensorTimer(targetID, timerPosition, callback);
    }

    /*
     * read Sensor Sensitivity value to check whether the value was set
	 */
    public void readSensorSensitivity(int targetID, MessageResponseCallback<SensorMessageResponse> callback) {
        AviOnLogger.d(TAG, "readSensorMcWongSensitivity device id: " + targetID);
        safe().readSensorSensitivity(targetID, callback);
    }

    /*
     * readSensorDimming reads back the dimming values, T2 is the gradual
	 * dimming the T1 is the initial response
	 */
    public void readSensorDimming(int targetID, int timerPosition, MessageResponseCallback<SensorMessageResponse> callback) {
        AviOnLogger.d(TAG, "readSensorMcWongDimming device id: " + targetID + " position: " + timerPosition);
        safe().readSensorDimming(targetID, timerPosition, callback);
    }

    public void creeBacklightColor(int targetID, int hue, int saturation, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set RGB for device " + targetID);
        // The method name differs from the gateway call: hue and saturation go to the gateway's
        // creeBacklightDimming.
        safe().creeBacklightDimming(targetID, hue, saturation, callback);
    }

    public void creeBacklightOnOff(int targetID, boolean isON, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set On/Off: " + targetID);
        safe().creeBacklightOnOff(targetID, isON, callback);
    }

    public void creeBacklightTone(int targetID, boolean tone, MessageResponseCallback<AcknowledgeMessageResponse> callback){
        AviOnLogger.i(TAG, "Set Tone On/Off: " + targetID);
        safe().creeBacklightTone(targetID, tone, callback);
    }

	/*
     * Sensor photocell Sensitivity for the Eaton Sensor
	 */
    public void sensorPhotocellSensitivity(int targetID, int sensativity, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Set Eco sensor photocell sensitivity: " + targetID);
        safe().sensorPhotocellSensitivity(targetID, sensativity, callback);
    }
	
	/*
     * Sensor Mode for the Eaton Sensor
	 */
	public void sensorMode(int targetID, EatonSensorMode mode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
		AviOnLogger.i(TAG, "Set Eco sensor mode: " + targetID);
        safe().sensorMode(targetID, mode, callback);
    }
	
    // ============================================================= Interface

    public void configureOTAMode(int targetID, boolean isOTAModeEnabled, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "configureOTAMode: " + (isOTAModeEnabled ? "ON" : "OFF") + " id " + targetID);
        safe().configureOTAMode(targetID, isOTAModeEnabled, callback);
    }

    public void forceDisconnect(int targetID, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "forceDisconnect: " + targetID);
        safe().forceDisconnect(targetID, callback);
    }

    public void requestNetworkStatus() {
        AviOnLogger.d(TAG, "Request Network Status");
        safe().requestNetworkStatus();
    }

    // =============================================================

    public void readAvionFirmwareVersion(HardwareDescriptorable device, MessageResponseCallback callback) {
        AviOnLogger.d(TAG, "readAvionFirmwareVersion");
        // Devices with scenes firmware are asked for microcontroller 0. Others are pinged, which
        // also posts a FirmwareVersionPushEvent on success.
        if (device.getHardwareDescriptor().hasScenesFirmware()) {
            readMicrocontrollerVersion(0, device, callback);
        } else {
            ping(device.getAviId(), callback);
        }
    }

    public void readAllMicrocontrollersVersion(HardwareDescriptorable device, MessageResponseCallback callback) {
        AviOnLogger.d(TAG, "readAllMicrocontrollersVersion");
        if (device.getHardwareDescriptor().hasScenesFirmware()) {
            safe().readAllMicrocontrollersVersion(device.getAviId(), callback);
        } else {
            // Without scenes firmware there is only one version to read, so this takes the ping
            // path through readAvionFirmwareVersion.
            readAvionFirmwareVersion(device, callback);
        }
    }

    public void readMicrocontrollerVersion(int microcontrollerId, HardwareDescriptorable device, MessageResponseCallback callback) {
        AviOnLogger.d(TAG, "readMicrocontrollerVersion");
        // Only the device's aviId is taken from the descriptor, and it is passed after the
        // microcontroller id.
        safe().readMicrocontrollerVersion(microcontrollerId, device.getAviId(), callback);
    }

    public void stopBLE() {
        AviOnLogger.i(TAG, "Stop BLE service");
        // Stopping is the same as pause. It disconnects and stops scanning but leaves the receiver
        // and any posted pause in place.
        pause();
    }

    public void close() {
        AviOnLogger.i(TAG, "Closing BLE service");
        // Unregistering comes first so that a status broadcast arriving during teardown cannot
        // call resume after the bridge has been stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusChangedReceiver);
        statusChangedReceiverRegistered = false;
        stopBLE();
        // safe uses notify=true here. If no gateway is available, the null gateway is closed and a
        // not-sent broadcast is raised.
        safe().close();
    }

    public void pause() {
        AviOnLogger.i(TAG, "Pause BLE service");
        // Disconnects before stopping the scan. This method does not remove a pending
        // mPauseRunnable, so a posted pause can still run later.
        bridgeController.disconnect();
        stopScan();
    }

    public void resume() {
        AviOnLogger.i(TAG, "Resume BLE service");
        // Cancels any delayed pause first, so a return to foreground before PAUSE_DELAY runs out
        // keeps the bridge connected.
        mPauseHandler.removeCallbacks(mPauseRunnable);
        bridgeController.startScan();
    }

    public void pauseAndResume() {
        AviOnLogger.i(TAG, "pauseAndResume BLE service");
        // Forces a fresh connection cycle. resume restarts scanning after the disconnect and also
        // cancels any pending delayed pause.
        pause();
        resume();
    }

    public void BLEisOn() {
        // The adapter is refreshed before resume so that the scan started there uses the newly
        // enabled Bluetooth adapter.
        bridgeController.updateBluetoothAdapter();
        resume();
        // Outside OTAU mode, reconnect once more by pausing and resuming
        if(!AviOnApplication.getInstance().isInOTAUMode()){
            pause();
            resume();
        }
    }

    public boolean isExtendDisconnectPeriod() {
        return extendDisconnectPeriod;
    }

    /**
     * Affects only the next BACKGROUND broadcast, which consumes the flag.
     */
    public void setExtendDisconnectPeriod(boolean extendDisconnectPeriod) {
        this.extendDisconnectPeriod = extendDisconnectPeriod;
    }

    // ============================================================= ADAPTOR

    public void startScan() {
        // These adaptor methods go straight to the bridge controller without safe, so they work
        // whether or not the session is authenticated.
        bridgeController.startScan();
    }

    public void stopScan() {
        bridgeController.stopScan();
    }

    public BLEBridge.ConnectionState getConnectionState() {
        return bridgeController.getConnectionState();
    }

    public String getLastConnectedDeviceMACAddress() {
        return bridgeController.getLastConnectedDevice();
    }

    // ============================================================= THREAD HANDLING

    public void restart() {
        // Registration is flag-guarded, so restart can be called on a running service without
        // double-registering the receiver before scanning resumes.
        registerStatusChangeReceiver();
        resume();
    }

    // ============================================================= PRIVATE

    private void registerStatusChangeReceiver() {
        try {
            // The flag avoids a second registration. The surrounding try logs and swallows any
            // exception, and on that path the flag stays false.
            if (!statusChangedReceiverRegistered) {
                LocalBroadcastManager.getInstance(this).registerReceiver(statusChangedReceiver, new IntentFilter(AviOnLifecycleHandler.STATUS_CHANGED));
                statusChangedReceiverRegistered = true;
            }
        } catch (Exception e) {
            // Already registered
            AviOnLogger.d(TAG, "statusChangedReceiver already registered");
        }
    }
}
