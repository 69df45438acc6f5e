/*
 * Stands in for the BLE mesh gateway with an implementation that sends nothing to any device.
 * Calls at most log a warning under TAG and, where a value or callback is expected, answer at once
 * with a fixed result. Queries, reads and configuration writes report FAIL with a null response.
 * The sensor, backlight, OTA-mode and disconnect setters and the sensor reads report SUCCESS with
 * an empty response. Callbacks run synchronously on the caller's thread before the method returns,
 * a few callback-taking methods never call back, and since no state is kept, calls need no order.
 */
package com.alvafen.app.ble.gateway;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.GatewayConnectionStateListener;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.ble.response.SensorMessageResponse;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.Transition;
import com.alvafen.domain.schedule.Schedule;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.androidannotations.annotations.EBean;

/**
 * Singleton scope means one shared instance per process, handed out by
 * NullMeshServiceGateway_.getInstance_; with no fields beyond TAG, sharing it carries no
 * per-caller state.
 */
@EBean(scope = EBean.Scope.Singleton)
public class NullMeshServiceGateway implements BluetoothLeServiceGateway {

    /**
     * Resolves to the simple class name, so filtering the log on it shows the warnings from calls
     * routed to this gateway.
     */
    private static final String TAG = NullMeshServiceGateway.class.getSimpleName();

    /**
     * Rejects every device regardless of network ID or key; a null device still logs as "null"
     * because string concatenation tolerates it.
     */
    @Override
    public boolean isValid(BluetoothDevice device, int networkID, byte[] networkKey) {

        // Do nothing.
        Log.w(TAG, "isValid - Device " + device);

        return false;
    }

    /**
     * Any UUID yields vendor 0 here, and product ID below is 0 as well.
     */
    @Override
    public int getVendor(UUID uuid) {

        // Do nothing.
        Log.w(TAG, "VendorID - uuid: " + uuid);

        return 0;
    }

    @Override
    public int getProductID(UUID uuid) {

        // Do nothing.
        Log.w(TAG, "ProductID - uuid: " + uuid);

        return 0;
    }

    /**
     * Reports failure to initialize, so no connection is made; unlike isValid it calls toString()
     * explicitly, which throws on a null device.
     */
    @Override
    public boolean initialize(BluetoothDevice bluetoothDevice) {

        // Do nothing.
        Log.w(TAG, "initialize - BluetoothDevice: " + bluetoothDevice.toString());

        return false;
    }

    /**
     * unload and close have nothing to tear down since nothing was opened; both only log.
     */
    @Override
    public void unload() {

        // Do nothing.
        Log.w(TAG, "unload");
    }

    @Override
    public void close() {

        // Do nothing.
        Log.w(TAG, "close");
    }

    /**
     * Listening and discovery toggles are logged but start no scan, so no discovery results follow
     * for either value of enable.
     */
    @Override
    public void listen(boolean enable) {

        // Do nothing.
        Log.w(TAG, "listen - enabled: " + enable);
    }

    @Override
    public void discover(boolean enable) {

        // Do nothing.
        Log.w(TAG, "discover - enabled: " + enable);
    }

    /**
     * uuid is dereferenced through toString(), so a null UUID throws here even though nothing is
     * sent.
     */
    @Override
    public void claim(int targetId, UUID uuid) {

        // Do nothing.
        Log.w(TAG, "claim - deviceId: " + targetId + " and uuid: " + uuid.toString());
    }

    @Override
    public void unclaim(int targetId) {

        // Do nothing.
        Log.w(TAG, "unclaim - deviceId: " + targetId);
    }

    /**
     * The light commands (white, rgb, rgbw, power, dim, fan and fade setters) take no callback and
     * only log their arguments.
     */
    @Override
    public void white(int targetId, int value) {

        // Do nothing.
        Log.w(TAG, "temp - deviceId: " + targetId + " value: " + value);
    }

    @Override
    public void rgb(int targetId, int r, int g, int b) {

        // Do nothing.
        Log.w(TAG, "rgb - deviceId: " + targetId + " rgb: " + r + "," + g + "," + b);
    }

    @Override
    public void rgbw(int targetId, int r, int g, int b, int w) {

        // Do nothing.
        Log.w(TAG, "rgbw - deviceId: " + targetId + " rgb: " + r + "," + g + "," + b + "," + w);
    }

    /**
     * Reads answer immediately with a null response and FAIL inside this call; callers must handle
     * a null response, and the callback must be non-null since it is dereferenced unconditionally.
     */
    @Override
    public void readDim(int deviceID, MessageResponseCallback callback){

        // Do nothing.
        Log.w(TAG, "Read dim from device " + deviceID);

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    @Override
    public void readColor(int deviceID, MessageResponseCallback callback){

        // Do nothing.
        Log.w(TAG, "Read color from device " + deviceID);

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    @Override
    public void power(int targetId, boolean enabled) {

        // Do nothing.
        Log.w(TAG, "power - deviceId: " + targetId + " state: " + enabled);
    }

    /**
     * Candlelight setting.
     */
    @Override
    public void enableCandlelight(int targetId, boolean enable, MessageResponseCallback callback) {
        // The callback is left uncalled, so neither completion nor failure is reported for this
        // request.
        Log.w(TAG, "candlelight - deviceId: " + targetId + " enabled: "+enable);
    }

    @Override
    public void dim(int targetId, int value) {

        // Do nothing.
        Log.w(TAG, "dim - deviceId: " + targetId + " value: " + value);
    }

    @Override
    public void fanMode(int targetId, int value) {

        // Do nothing.
        Log.w(TAG, "fanMode - deviceId: " + targetId + " value: " + value);
    }

    @Override
    public void fanSpeed(int targetId, int value) {

        // Do nothing.
        Log.w(TAG, "fanSpeed - deviceId: " + targetId + " value: " + value);
    }

    /**
     * The listener is discarded, so no connection-state changes are reported; with initialize
     * always returning false there is no connection whose state could change.
     */
    @Override
    public void setGatewayConnectionStateListener(GatewayConnectionStateListener gatewayConnectionStateListener) {

        // Do nothing.
    }

    @Override
    public void setFadeTime(int targetId, int value) {

        // Do nothing.
        Log.w(TAG, "fadeInMillis time - deviceId: " + targetId + " value: " + value);
    }

    @Override
    public void readFadeTime(int deviceId, MessageResponseCallback callback){
        Log.w(TAG, "Read fadet time from device " + deviceId);

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * Only logs; configureOTAMode below is the variant that acknowledges SUCCESS through a
     * callback.
     */
    @Override
    public void ota(int targetId) {

        // Do nothing.
        Log.w(TAG, "Enter OTA mode to device " + targetId);
    }

    /**
     * A ping ends in FAIL with no response whatever deviceId is given.
     */
    @Override
    public void ping(int deviceId, MessageResponseCallback callback) {
        // Do nothing.
        Log.w(TAG, "Ping device " + deviceId);

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    @Override
    public void readDate(int deviceId, MessageResponseCallback callback) {
        Log.w(TAG, "Read date device " + deviceId);

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    @Override
    public void readTime(int deviceId, MessageResponseCallback callback) {
        // Do nothing.
        Log.w(TAG, "Read time device " + deviceId);

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * date.toString() is called explicitly, so a null date throws before the callback runs.
     */
    @Override
    public void setDate(int deviceId, Date date, MessageResponseCallback callback) {
        // Do nothing.
        Log.w(TAG, "Set date " + date.toString() + " device " + deviceId);

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * action.toString() throws on a null action; with no callback parameter, the countdown is only
     * logged.
     */
    @Override
    public void countdown(int deviceId, int hour, int min, BluetoothLeService.CountdownAction action){

        // Do nothing.
        Log.w(TAG, "countdown - deviceId: " + deviceId + " hour: " + hour + " min: " + min + " action: " + action.toString());
    }

    /**
     * Network status and sync requests produce nothing beyond the log line, and no listener is
     * kept to notify.
     */
    @Override
    public void requestNetworkStatus() {

        Log.w(TAG, "request network status");
    }

    @Override
    public void syncNetwork() {

        Log.w(TAG, "sync network");
    }

    /**
     * getScheduleCount and countSchedules both fail with a null CountMessageResponse, so no count
     * is available.
     */
    @Override
    public void getScheduleCount(int targetId, MessageResponseCallback<CountMessageResponse> callback) {
        // Do nothing.
        Log.w(TAG, "get schedule count - deviceId: " + targetId);

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    @Override
    public void deleteSchedules(int targetId, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {
        // Do nothing.
        Log.w(TAG, "delete all schedule count - deviceId: " + targetId);

        messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * Every argument except the callback is ignored, including scheduleListMap, isGroup and
     * schedule; the callback receives FAIL, so the insert appears rejected.
     */
    @Override
    public void insertSchedule(Map<Schedule, List<OperableItem>> scheduleListMap, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback, boolean isGroup, int assignedId, boolean ignoreMasterSync, Schedule schedule) {
        // Do nothing.
        Log.w(TAG, "insert Schedule_2");

        messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    @Override
    public void removeSchedule(Map<Schedule, List<OperableItem>> scheduleListMap, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback) {

        // Do nothing.
        Log.w(TAG, "remove Schedule_2");

        messageResponseCallback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * Unlike its neighbours this read logs nothing before reporting FAIL.
     */
    @Override
    public void readSchedule(int targetId, int count, MessageResponseCallback callback) {
        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    @Override
    public void countSchedules(int targetId, MessageResponseCallback<CountMessageResponse> callback) {

        // Do nothing.
        Log.w(TAG, "get schedule2 count - deviceId: " + targetId);

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * Sun configuration lists are accepted and dropped unread; there is no callback to report an
     * outcome.
     */
    @Override
    public void insertSunriseSunset(List<SunConfiguration> sunConfigurationList, int groupId) {
        // Do nothing.
        Log.w(TAG, "insert sun configuration " + groupId);
    }

    @Override
    public void insertCurrentSunriseSunset(int groupId, SunConfiguration sunConfig) {
        // Do nothing.
        Log.w(TAG, "insert current month's sun configuration " + groupId);
    }

    @Override
    public void removeGroup(int groupId) {
        // Do nothing.
        Log.w(TAG, "remove group - groupId: " + groupId);
    }

    /**
     * deviceList.size() throws on a null list; the callback is left uncalled, so no outcome is
     * reported for the membership change.
     */
    @Override
    public void addDevicesToGroup(int groupId, List<Device> deviceList, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Do nothing.
        Log.w(TAG, "add device to group - groupId: " + groupId + " -> devices: " + deviceList.size());
    }

    /**
     * Same as addDevicesToGroup: logs the list size and leaves the callback uncalled.
     */
    @Override
    public void removeDevicesFromGroup(int groupId, List<Device> deviceList, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Do nothing.
        Log.w(TAG, "remove device to group - groupId: " + groupId + " -> devices: " + deviceList.size());
    }

    /**
     * Fails without logging and reports no group count.
     */
    @Override
    public void getGroupCount(int groupId, MessageResponseCallback<CountMessageResponse> callback) {
        // Do nothing.
        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * scene.getAviId() is read only for the log message, yet a null scene still throws.
     */
    @Override
    public void writeScene(Scene scene, BluetoothLeService.SceneAction action) {
        // Do nothing.
        Log.w(TAG, "write scene: " + scene.getAviId() + " -> action: " + action);
    }

    /**
     * Scene insert, transition update and delete leave their callbacks uncalled, so none of them
     * reports completion.
     */
    @Override
    public void insertScene(Scene scene, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Do nothing.
        Log.w(TAG, "insert scene: " + scene.getAviId());
    }

    @Override
    public void updateSceneTransition(Scene scene, Transition transition, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Do nothing.
        Log.w(TAG, "update transition on scene: " + scene.getAviId());
    }

    @Override
    public void deleteScene(int sceneId, List<SceneMember> members, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Do nothing.
        Log.w(TAG, "remove scene: " + sceneId);
    }

    /**
     * Reports FAIL without logging; both IDs are ignored.
     */
    @Override
    public void readScene(int deviceId, int sceneId, MessageResponseCallback callback) {
        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    @Override
    public void countScenes(int deviceId, MessageResponseCallback<CountMessageResponse> callback) {
        // Do nothing.
        Log.w(TAG, "get scenes count - deviceId: " + deviceId);

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * The raw bytes are neither sent nor logged; only deviceId appears in the warning before FAIL.
     */
    @Override
    public void sendRawMessage(int deviceId, byte[] message, MessageResponseCallback callback){
        // Do nothing.
        Log.w(TAG, "send raw message with deviceId: " + deviceId);

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * Association and disassociation ignore timeout and fail at once instead of waiting;
     * controller.getAviId() requires a non-null controller.
     */
    @Override
    public void associate(Controller controller, MessageResponseCallback callback, int timeout) {
        // Do nothing.
        Log.w(TAG, "associate controller " + controller.getAviId());

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    @Override
    public void disassociate(Controller controller, MessageResponseCallback callback, int timeout) {
        // Do nothing.
        Log.w(TAG, "disassociate controller " + controller.getAviId());

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * Does nothing, not even logging.
     */
    @Override
    public void setNetworkTime() {
        // Do nothing.
    }

    /**
     * Sensor setters answer SUCCESS with a fresh anonymous AcknowledgeMessageResponse each call,
     * so callers see the write acknowledged though nothing was sent.
     */
    @Override
    public void sensorTimer(int deviceId, int groupId, int fade, int longTimer, int longHoldTimer, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Do nothing.
        Log.w(TAG, "Set sensor timer for device " + deviceId + " position " + groupId);

        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {},
                MessageResponseCode.SUCCESS);
    }

    @Override
    public void sensorSensitivity(int deviceId, int sensitivityType, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Do nothing.
        Log.w(TAG, "Set sensor sensitivity for device " + deviceId + " sensitivity " + sensitivityType );
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {},
                MessageResponseCode.SUCCESS);
    }

    @Override
    public void sensorDimming(int deviceId, int dimLevel, int position, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Do nothing.
        Log.w(TAG, "Set sensor Dimming for device " + deviceId + " value " + position + " position " + dimLevel );
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {},
                MessageResponseCode.SUCCESS);
    }

    @Override
    public void sensorCCT(int deviceId, int myCCT, int position, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Do nothing.
        Log.w(TAG, "Set sensor CCT for device " + deviceId + " value " + position + " position " + myCCT );
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {},
                MessageResponseCode.SUCCESS);
    }

    /**
     * mode.ordinal() is logged instead of the name, and throws on a null mode.
     */
    @Override
    public void sensorDaylightMode(int deviceId, BluetoothLeService.SensorDaylightMode mode, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // Do nothing.
        Log.w(TAG, "Set sensor DaylightMode for device " + deviceId + " mode " + mode.ordinal() );
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {},
                MessageResponseCode.SUCCESS);
    }

    /**
     * Sensor reads return SUCCESS with a SensorMessageResponse from an unconfigured builder, so
     * its fields hold the builder's defaults, not device values.
     */
    @Override
    public void readSensorTimer(int deviceId, int deviceInput, MessageResponseCallback<SensorMessageResponse> messageResponseCallback) {
        // Do nothing.
        messageResponseCallback.onMessageEnd(new SensorMessageResponse.SensorMessageBuilder().build(),
                MessageResponseCode.SUCCESS);
    }

    @Override
    public void readSensorSensitivity(int deviceId, MessageResponseCallback<SensorMessageResponse> messageResponseCallback) {
        // Do nothing.
        messageResponseCallback.onMessageEnd(new SensorMessageResponse.SensorMessageBuilder().build(),
                MessageResponseCode.SUCCESS);
    }

    @Override
    public void readSensorDimming(int deviceId, int position, MessageResponseCallback<SensorMessageResponse> messageResponseCallback){
        // Do nothing.
        messageResponseCallback.onMessageEnd(new SensorMessageResponse.SensorMessageBuilder().build(),
                MessageResponseCode.SUCCESS);
    }

    /**
     * Backlight commands log nothing and acknowledge SUCCESS; every argument except the callback
     * is ignored.
     */
    @Override
    public void creeBacklightDimming(int deviceId, int cidNo, int dim, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                              },
                MessageResponseCode.SUCCESS);
    }

    @Override
    public void creeBacklightOnOff(int deviceId, boolean on, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {

                              },
                MessageResponseCode.SUCCESS);
    }

    @Override
    public void creeBacklightTone(int deviceId, boolean on, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {

        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {

                              },
                MessageResponseCode.SUCCESS);
    }

    /**
     * Only this method and sensorMode guard against a null callback; the other methods that call
     * back throw on null.
     */
    @Override
    public void sensorPhotocellSensitivity(int deviceId, int photocellSensitivity, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        if(callback != null){
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                                  },
                    MessageResponseCode.SUCCESS);
        }
    }

    @Override
    public void sensorMode(int deviceId, BluetoothLeService.EatonSensorMode mode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        if(callback != null){
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
                                  },
                    MessageResponseCode.SUCCESS);
        }
    }

    /**
     * Acknowledges SUCCESS without entering OTA mode, unlike ota above, which returns nothing.
     */
    @Override
    public void configureOTAMode(int deviceId, boolean on, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {

                              },
                MessageResponseCode.SUCCESS);
    }

    /**
     * Reports a successful disconnect even though no connection exists to drop.
     */
    @Override
    public void forceDisconnect(int deviceId, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {

                              },
                MessageResponseCode.SUCCESS);
    }

    /**
     * Wifi and Rab queries log their target and fail with a null response.
     */
    @Override
    public void scanWifi(int deviceId, final MessageResponseCallback callback){
        Log.w(TAG, "scanWifi target " + deviceId);

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    @Override
    public void readRabStatus(int deviceId, final MessageResponseCallback callback) {
        Log.w(TAG, "readRabStatus target " + deviceId);

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * myRab.getAviId() requires a non-null Rab; the typed callback still receives null as its
     * RabIPMessageResponse.
     */
    @Override
    public void readIP(Rab myRab, final MessageResponseCallback<RabIPMessageResponse> callback) {
        Log.w(TAG, "readIP target " + myRab.getAviId());

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    @Override
    public void sendEnvironment(Rab myRab, final MessageResponseCallback callback) {
        Log.w(TAG, "sendEnvironment target " + myRab.getAviId());

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * Wifi settings, including the passphrase, are neither logged nor stored; only gatewayAid is
     * logged, and there is no callback.
     */
    @Override
    public void configureRab(int gatewayAid, String ssid, int securityType, String wifiPassphrase, int wifiChannel) {
        Log.w(TAG, "configureRab target " + gatewayAid);

    }

    /**
     * Fails even though no stream exists to cancel.
     */
    @Override
    public void cancelDataStream(int deviceId, final MessageResponseCallback callback){
        Log.w(TAG, "cancelDataStream target " + deviceId);

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    @Override
    public void readAllMicrocontrollersVersion(int deviceId, final MessageResponseCallback callback){
        Log.w(TAG, "readAllMicrocontrollersVersion target " + deviceId);

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

    /**
     * Only microId is logged, not deviceId, before reporting FAIL.
     */
    @Override
    public void readMicrocontrollerVersion(int deviceId, int microId, final MessageResponseCallback callback){
        Log.w(TAG, "readMicrocontrollerVersion target " + microId);

        callback.onMessageEnd(null, MessageResponseCode.FAIL);
    }

}
