/*
 * Stands in for the Bluetooth mesh gateway so the app can run without radio hardware: each request
 * is either dropped or answered at once with a fixed response and a SUCCESS code. Callbacks run
 * synchronously on the caller's thread before the method returns, so callers see completion
 * immediately rather than after a message round trip. Connection and disconnection are simulated
 * by firing the registered listener's state events in order with a short pause between them, so
 * the listener must be set before initialize or unload is called. Group removal is the one request
 * reported through a broadcast action instead of a callback.
 */
package com.alvafen.app.ble.gateway;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;

import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.BluetoothLeServiceGateway;
import com.alvafen.app.ble.GatewayConnectionStateListener;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.RabIPMessageResponse;
import com.alvafen.app.ble.response.ReadDateMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;
import com.alvafen.app.ble.response.SensorMessageResponse;
import com.alvafen.app.ble.response.dimming.FadeTimeMessageResponse;
import com.alvafen.domain.Controller;
import com.alvafen.domain.Device;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Rab;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.Transition;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.util.ThreadUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.androidannotations.annotations.EBean;

/**
 * Gateway that bypasses all bluetooth communication and instead simulates the responses
 * of the lighting system, answering most requests immediately with a successful result.
 */
@EBean(scope = EBean.Scope.Singleton)
public class GenymotionServiceGateway implements BluetoothLeServiceGateway {
    /**
     * Receives the simulated connection state changes; it is null until
     * setGatewayConnectionStateListener runs, and initialize and unload use it without a null
     * check.
     */
    private GatewayConnectionStateListener listener;

    /**
     * Replaces any earlier listener; only the most recent one is notified.
     */
    @Override
    public void setGatewayConnectionStateListener(GatewayConnectionStateListener listener) {
        this.listener = listener;
    }

    /**
     * Ownership of the mesh is not modelled, so claiming and releasing have no effect and no
     * timeout is tracked.
     */
    @Override
    public void claim(int duration, UUID ownerID) {
    }

    @Override
    public void unclaim(int timeout) {
    }

    /**
     * Candlelight, color and dim reads are dropped without invoking the callback; a caller that
     * waits for onMessageEnd from these will not be notified.
     */
    @Override
    public void enableCandlelight(int delay, boolean enabled, MessageResponseCallback callback) {
    }

    @Override
    public void readColor(int delay, MessageResponseCallback callback) {
    }

    @Override
    public void readDim(int delay, MessageResponseCallback callback) {
    }

    /**
     * Lighting commands take no callback and are discarded, so no light state is kept between
     * calls.
     */
    @Override
    public void rgb(int delay, int r, int g, int b) {
    }

    @Override
    public void rgbw(int delay, int r, int g, int b, int k) {
    }

    @Override
    public void white(int delay, int level) {
    }

    @Override
    public void dim(int delay, int level) {
    }

    @Override
    public void power(int delay, boolean on) {
    }

    /**
     * Network time, status and sync requests have nothing to act on and return immediately.
     */
    @Override
    public void setNetworkTime() {
    }

    @Override
    public void requestNetworkStatus() {
    }

    @Override
    public void syncNetwork() {
    }

    /**
     * Over-the-air updates are not simulated; the transition time is ignored.
     */
    @Override
    public void ota(int transitionTimeInMillis) {
    }

    /**
     * Simulates a connection: onConnecting fires, the calling thread blocks for 100 ms, then
     * onConnected fires, so listeners see the same two-step sequence as a connect. The device
     * argument is never inspected and the result is always true; a listener must already be
     * registered or this throws NullPointerException.
     */
    @Override
    public boolean initialize(BluetoothDevice bluetoothDevice) {
        listener.onConnecting();
        ThreadUtils.sleepInMillis(100L);
        listener.onConnected();
        return true;
    }

    /**
     * Sunrise and sunset tables are accepted and dropped.
     */
    @Override
    public void insertSunriseSunset(List<SunConfiguration> sunConfigurations, int groupId) {
    }

    /**
     * Mirrors initialize for teardown: onDisconnecting, a 100 ms pause on the calling thread, then
     * onDisconnected, with the same need for a listener to have been set.
     */
    @Override
    public void unload() {
        listener.onDisconnecting();
        ThreadUtils.sleepInMillis(100L);
        listener.onDisconnected();
    }

    @Override
    public void setFadeTime(int delay, int groupId) {
    }

    /**
     * Answers with a fixed fade time response whatever delay is passed; the callback runs before
     * this method returns, so code after the call runs after the callback body.
     */
    @Override
    public void readFadeTime(int delay, final MessageResponseCallback callback) {
        callback.onMessageEnd(new FadeTimeMessageResponse(39000, 5000) {
        }, MessageResponseCode.SUCCESS);
    }

    /**
     * Every ping gets the same canned response and a SUCCESS code, so connectivity checks always
     * pass.
     */
    @Override
    public void ping(int delay, final MessageResponseCallback callback) {
        callback.onMessageEnd(new PingMessageResponse(1, 2, 0, 0) {
        }, MessageResponseCode.SUCCESS);
    }

    /**
     * The date and time reads return constants rather than any clock, so they never change between
     * calls and never reflect a value passed to setDate.
     */
    @Override
    public void readDate(int delay, MessageResponseCallback callback) {
        callback.onMessageEnd(new ReadDateMessageResponse(2999, 5, 29) {
        }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void readTime(int delay, MessageResponseCallback callback) {
        callback.onMessageEnd(new ReadTimeMessageResponse(6, 8, 2, 3, 1) {
        }, MessageResponseCode.SUCCESS);
    }

    /**
     * The requested date is ignored; the acknowledgement carries SUCCESS both in its body and as
     * the result code.
     */
    @Override
    public void setDate(int delay, Date time, MessageResponseCallback callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
        }, MessageResponseCode.SUCCESS);
    }

    /**
     * Reports a fixed address for any Rab, since the argument is not read.
     */
    @Override
    public void readIP(Rab rab, MessageResponseCallback<RabIPMessageResponse> callback) {
        callback.onMessageEnd(new RabIPMessageResponse("203.0.113.4"), MessageResponseCode.SUCCESS);
    }

    /**
     * Fan mode and speed commands have no callback and are discarded.
     */
    @Override
    public void fanMode(int delay, int fanMode) {
    }

    @Override
    public void fanSpeed(int delay, int fanSpeed) {
    }

    /**
     * Acknowledges the environment push for any Rab without reading it.
     */
    @Override
    public void sendEnvironment(Rab rab, MessageResponseCallback callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
        }, MessageResponseCode.SUCCESS);
    }

    /**
     * Group membership changes are dropped and their callbacks are not invoked, so getGroupCount
     * keeps returning its fixed value.
     */
    @Override
    public void addDevicesToGroup(int groupId, final List<Device> devices, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
    }

    @Override
    public void removeDevicesFromGroup(int groupId, final List<Device> devices, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
    }

    /**
     * Scene writes and reads are dropped; readScene never calls back, whereas insertScene further
     * down does acknowledge.
     */
    @Override
    public void writeScene(Scene scene, BluetoothLeService.SceneAction sceneState) {
    }

    @Override
    public void readScene(int delay, int sceneId, MessageResponseCallback callback) {
    }

    /**
     * Countdown, raw message and Rab configuration requests are discarded; sendRawMessage's
     * callback is not invoked and the credentials passed to configureRab are not stored.
     */
    @Override
    public void countdown(int delay, int hours, int minutes, BluetoothLeService.CountdownAction action) {
    }

    @Override
    public void sendRawMessage(int delay, byte[] message, MessageResponseCallback callback) {
    }

    @Override
    public void configureRab(int delay, String rabSSID, int securityType, String password, int numberOfScenes) {
    }

    /**
     * Nothing is held open, so closing releases nothing and leaves the listener in place.
     */
    @Override
    public void close() {
    }

    /**
     * The two schedule count methods return different constant pairs, (0, 7) here and (0, 10) in
     * countSchedules, and neither changes after inserts or deletes.
     */
    @Override
    public void getScheduleCount(int delay, MessageResponseCallback<CountMessageResponse> callback) {
        callback.onMessageEnd(new CountMessageResponse(0, 7), MessageResponseCode.SUCCESS);
    }

    /**
     * Reports success without removing anything; this class keeps no schedule store.
     */
    @Override
    public void deleteSchedules(int delay, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }

    /**
     * Acknowledges once per call regardless of atEndOfQueue, totalExpectedMessages or finished, so
     * a caller counting acknowledgements gets one per invocation, not one per schedule in the map.
     */
    @Override
    public void insertSchedule(Map<Schedule, List<OperableItem>> schedulesAndOperables, MessageResponseCallback<AcknowledgeMessageResponse> callback, boolean atEndOfQueue, int totalExpectedMessages, boolean finished, Schedule firstSchedule) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }

    /**
     * Acknowledges removal for any map, including an empty one.
     */
    @Override
    public void removeSchedule(Map<Schedule, List<OperableItem>> schedulesAndOperables, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }

    /**
     * Answers a schedule read with a plain acknowledgement rather than schedule data, for any
     * index.
     */
    @Override
    public void readSchedule(int delay, int scheduleIndex, MessageResponseCallback callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }

    @Override
    public void countSchedules(int delay, MessageResponseCallback<CountMessageResponse> callback) {
        callback.onMessageEnd(new CountMessageResponse(0, 10), MessageResponseCode.SUCCESS);
    }

    /**
     * The simulated device belongs to no group.
     */
    @Override
    public void getGroupCount(int delay, MessageResponseCallback<CountMessageResponse> callback) {
        callback.onMessageEnd(new CountMessageResponse(0, 0), MessageResponseCode.SUCCESS);
    }

    /**
     * Reports through a broadcast instead of a callback: the group id is wrapped in a Bundle under
     * GROUP_ID and ON_GROUP_REMOVED is sent, so removeGroup(4) delivers an extra GROUP_ID of 4 to
     * receivers of that action.
     */
    @Override
    public void removeGroup(int groupId) {
        Bundle extras = new Bundle();
        extras.putInt("GROUP_ID", groupId);
        BluetoothLeServiceAction.ON_GROUP_REMOVED.send(extras);
    }

    /**
     * Vendor and product lookups return 0 for any UUID.
     */
    @Override
    public int getVendor(UUID deviceUUID) {
        return 0;
    }

    @Override
    public int getProductID(UUID deviceUUID) {
        return 0;
    }

    /**
     * Transition updates are dropped without a callback.
     */
    @Override
    public void updateSceneTransition(Scene scene, Transition transition, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
    }

    /**
     * Acknowledges the insert synchronously; the scene is not stored anywhere.
     */
    @Override
    public void insertScene(Scene scene, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
        }, MessageResponseCode.SUCCESS);
    }

    /**
     * Current sun configuration is ignored.
     */
    @Override
    public void insertCurrentSunriseSunset(int groupId, SunConfiguration sunConfiguration) {
    }

    @Override
    public void countScenes(int delay, MessageResponseCallback<CountMessageResponse> callback) {
        callback.onMessageEnd(new CountMessageResponse(0, 10), MessageResponseCode.SUCCESS);
    }

    /**
     * Listening and discovery toggles have no effect.
     */
    @Override
    public void listen(boolean enabled) {

    }

    /**
     * Scene deletion is dropped and its callback is not invoked.
     */
    @Override
    public void deleteScene(int delay, List<SceneMember> sceneMembers, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
    }

    @Override
    public void discover(boolean enabled) {
    }

    /**
     * Association and disassociation answer with an empty response body and SUCCESS for any
     * controller, without waiting for the transition duration.
     */
    @Override
    public void associate(Controller controller, final MessageResponseCallback callback, int transitionDuration) {
        callback.onMessageEnd(new MessageResponse() {
        }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void disassociate(Controller controller, final MessageResponseCallback callback, int transitionDuration) {
        callback.onMessageEnd(new MessageResponse() {
        }, MessageResponseCode.SUCCESS);
    }

    /**
     * Sensor configuration writes are acknowledged immediately with SUCCESS and their values
     * discarded; unlike sensorSensitivity below, they call the callback without a null check, so
     * callers must pass one.
     */
    @Override
    public void sensorTimer(int delay, int turnOffDelay, int detectionAction, int timerHoldTime, int timerResetHoldTime, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
        }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void sensorSensitivity(int delay, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // As on the mesh, a value sent without a callback (the sensor's test mode) goes unacknowledged.
        if (callback != null) {
            callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
            }, MessageResponseCode.SUCCESS);
        }
    }

    @Override
    public void sensorDimming(int delay, int dimmingLevel, int beginDimming, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
        }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void sensorCCT(int delay, int cctValue, int holdTime, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
        }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void sensorDaylightMode(int delay, BluetoothLeService.SensorDaylightMode daylightMode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
        }, MessageResponseCode.SUCCESS);
    }

    /**
     * Sensor reads return a response built with the builder's defaults, whatever slot is asked
     * for.
     */
    @Override
    public void readSensorTimer(int delay, int slot, MessageResponseCallback<SensorMessageResponse> callback) {
        callback.onMessageEnd(new SensorMessageResponse.SensorMessageBuilder().build(), MessageResponseCode.SUCCESS);
    }

    @Override
    public void readSensorSensitivity(int delay, MessageResponseCallback<SensorMessageResponse> callback) {
        callback.onMessageEnd(new SensorMessageResponse.SensorMessageBuilder().build(), MessageResponseCode.SUCCESS);

    }

    @Override
    public void readSensorDimming(int delay, int slot, MessageResponseCallback<SensorMessageResponse> callback) {
        callback.onMessageEnd(new SensorMessageResponse.SensorMessageBuilder().build(), MessageResponseCode.SUCCESS);
    }

    /**
     * Backlight writes are acknowledged with SUCCESS and their levels and flags discarded.
     */
    @Override
    public void creeBacklightDimming(int delay, int offLevel, int onLevel, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
        }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void creeBacklightOnOff(int delay, boolean enabled, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
        }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void creeBacklightTone(int delay, boolean enabled, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
        }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void sensorPhotocellSensitivity(int delay, int p2, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
        }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void sensorMode(int delay, BluetoothLeService.EatonSensorMode eatonSensorMode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
        }, MessageResponseCode.SUCCESS);
    }

    /**
     * OTA mode and forced disconnects are acknowledged, but forceDisconnect fires no listener
     * event; only unload reports a disconnection.
     */
    @Override
    public void configureOTAMode(int delay, boolean enabled, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
        }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void forceDisconnect(int delay, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS) {
        }, MessageResponseCode.SUCCESS);
    }

    /**
     * Wi-Fi scans, Rab status, stream cancellation and version reads all answer with an anonymous
     * MessageResponse that adds no data of its own, plus SUCCESS.
     */
    @Override
    public void scanWifi(int delay, MessageResponseCallback callback) {
        callback.onMessageEnd(new MessageResponse() {
        }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void readRabStatus(int delay, MessageResponseCallback callback) {
        callback.onMessageEnd(new MessageResponse() {
        }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void cancelDataStream(int delay, MessageResponseCallback callback) {
        callback.onMessageEnd(new MessageResponse() {
        }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void readAllMicrocontrollersVersion(int delay, MessageResponseCallback callback) {
        callback.onMessageEnd(new MessageResponse() {
        }, MessageResponseCode.SUCCESS);
    }

    @Override
    public void readMicrocontrollerVersion(int microcontrollerIndex, int delay, MessageResponseCallback callback) {
        callback.onMessageEnd(new MessageResponse() {
        }, MessageResponseCode.SUCCESS);
    }

    /**
     * Accepts every scanned device regardless of scan request id or record contents, so any
     * advertisement passes.
     */
    @Override
    public boolean isValid(BluetoothDevice bluetoothDevice, int scanRequestId, byte[] scanRecord) {
        return true;
    }
}
