/*
 * Declares the operations the BLE service asks of a gateway: scan filtering and session set-up,
 * control of single devices and groups, edits to schedule, scene and group tables, and device
 * settings such as sensors. Plain control calls such as white, rgb, dim, power and the fan setters
 * take no callback, so nothing here reports whether a device applied them. Every read and most
 * table edits take a MessageResponseCallback, typed where the kind of reply is known, such as a
 * count or an acknowledgement. Changes in the bridge connection reach the caller through the
 * listener given to setGatewayConnectionStateListener.
 */
package com.alvafen.app.ble;

import android.bluetooth.BluetoothDevice;

import com.alvafen.app.LocationService.SunConfiguration;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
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

/**
 * What BluetoothLeService runs every command through. CSRMeshServiceGateway talks to the mesh,
 * GenymotionServiceGateway simulates the lighting system, NullMeshServiceGateway (and RabGateway
 * on top of it) stands in when no mesh is usable.
 */
public interface BluetoothLeServiceGateway {

    /**
     * The arguments are the ones an Android LeScanCallback receives for each scan hit: the device,
     * its signal strength and the raw advertisement bytes. The boolean answer is decided from
     * these.
     */
    boolean isValid(BluetoothDevice device, int rssi, byte[] scanRecord);
    int getVendor(UUID uuid);
    int getProductID(UUID uuid);
    boolean initialize(BluetoothDevice bluetoothDevice);
    void unload();
    void close();
    void listen(boolean enable);
    void discover(boolean enable);
    void claim(int targetId, UUID uuid);
    void unclaim(int targetId);
    /**
     * white takes one value, rgb three channels and rgbw four, and the interface fixes no range
     * for any of them.
     */
    void white(int targetId, int value);
    void rgb(int targetId, int r, int g, int b);
    void rgbw(int targetId, int r, int g, int b, int w);
    /**
     * Both reads take an untyped MessageResponseCallback, so the signature does not fix the
     * reply's MessageResponse subclass and a listener has to check it.
     */
    void readDim(int deviceID, MessageResponseCallback callback);
    void readColor(int deviceID, MessageResponseCallback callback);
    void power(int targetId, boolean enabled);
    void enableCandlelight(int targetId, boolean enable, MessageResponseCallback callback);
    void dim(int targetId, int value);
    void fanMode(int targetId, int value);
    void fanSpeed(int targetId, int value);
    /**
     * The listener given here hears onConnecting, onConnected, onDisconnecting and onDisconnected
     * for the bridge link.
     */
    void setGatewayConnectionStateListener(GatewayConnectionStateListener gatewayConnectionStateListener);
    void setFadeTime(int targetId, int value);
    void readFadeTime(int deviceId, MessageResponseCallback callback);
    void ota(int targetId);
    void ping(int deviceId, MessageResponseCallback callback);
    /**
     * Date and time are read by separate calls; ReadTimeMessageResponse carries only the hour,
     * minutes, seconds and time zone fields.
     */
    void readDate(int deviceId, MessageResponseCallback callback);
    void readTime(int deviceId, MessageResponseCallback callback);
    void setDate(int deviceId, Date date, MessageResponseCallback callback);
    /**
     * The countdown length is passed as whole hours and minutes, with an action from
     * BluetoothLeService.CountdownAction and no reply callback.
     */
    void countdown(int deviceId, int hour, int min, BluetoothLeService.CountdownAction action);
    void requestNetworkStatus();
    void syncNetwork();
    /**
     * The callback is typed to CountMessageResponse, so the reply is a count; countSchedules takes
     * the same parameter types.
     */
    void getScheduleCount(int targetId, MessageResponseCallback<CountMessageResponse> callback);
    void deleteSchedules(int targetId, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);
    /**
     * The map pairs each Schedule with the OperableItems it acts on; a single Schedule and the
     * isGroup, assignedId and ignoreMasterSync arguments are passed next to it.
     */
    void insertSchedule(Map<Schedule, List<OperableItem>> scheduleListMap, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback, boolean isGroup, int assignedId, boolean ignoreMasterSync, Schedule schedule);
    /**
     * Takes the same map shape as insertSchedule but none of its extra arguments.
     */
    void removeSchedule(Map<Schedule, List<OperableItem>> scheduleListMap, MessageResponseCallback<AcknowledgeMessageResponse> messageResponseCallback);
    void readSchedule(int targetId, int count, MessageResponseCallback callback);
    void countSchedules(int targetId, MessageResponseCallback<CountMessageResponse> callback);
    /**
     * Neither sunrise/sunset call takes a callback, so their completion is not reported through
     * this interface.
     */
    void insertSunriseSunset(List<SunConfiguration> sunConfigurationList, int groupId);
    void insertCurrentSunriseSunset(int groupId, SunConfiguration sunConfig);
    void removeGroup(int groupId);
    /**
     * The whole device list goes in one call, with one acknowledgement callback for that call.
     */
    void addDevicesToGroup(int groupId, List<Device> deviceList, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void removeDevicesFromGroup(int groupId, List<Device> deviceList, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void getGroupCount(int groupId, MessageResponseCallback<CountMessageResponse> callback);
    /**
     * writeScene takes a SceneAction and no callback, whereas insertScene, updateSceneTransition
     * and deleteScene report an acknowledgement.
     */
    void writeScene(Scene scene, BluetoothLeService.SceneAction action);
    void insertScene(Scene scene, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void updateSceneTransition(Scene scene, Transition transition, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void deleteScene(int sceneId, List<SceneMember> members, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void readScene(int deviceId, int sceneId, MessageResponseCallback callback);
    void countScenes(int deviceId, MessageResponseCallback<CountMessageResponse> callback);
    /**
     * The message goes as a byte array with an untyped callback, so its framing and the reply's
     * subclass are left to the caller.
     */
    void sendRawMessage(int deviceId, byte[] message, MessageResponseCallback callback);
    void associate(Controller controller, MessageResponseCallback callback, int timeout);
    void disassociate(Controller controller, MessageResponseCallback callback, int timeout);
    void setNetworkTime();
    void sensorTimer(int deviceId, int groupId, int fade, int longTimer, int longHoldTimer, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void sensorSensitivity(int deviceId, int sensitivityType, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void sensorDimming(int deviceId, int dimLevel, int position, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void sensorCCT(int deviceId, int myCCT, int position, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void sensorDaylightMode(int deviceId, BluetoothLeService.SensorDaylightMode mode, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void readSensorTimer(int deviceId, int deviceInput, MessageResponseCallback<SensorMessageResponse> messageResponseCallback);
    void readSensorSensitivity(int deviceId, MessageResponseCallback<SensorMessageResponse> messageResponseCallback);
    void readSensorDimming(int deviceId, int position, MessageResponseCallback<SensorMessageResponse> messageResponseCallback);
    void creeBacklightDimming(int deviceId, int cidNo, int dim, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void creeBacklightOnOff(int deviceId, boolean on, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void creeBacklightTone(int deviceId, boolean on, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void sensorPhotocellSensitivity(int deviceId, int photocellSensitivity, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void sensorMode(int deviceId, BluetoothLeService.EatonSensorMode mode, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void configureOTAMode(int deviceId, boolean on, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void forceDisconnect(int deviceId, MessageResponseCallback<AcknowledgeMessageResponse> callback);
    void scanWifi(int deviceId, MessageResponseCallback callback);
    void readRabStatus(int deviceId, MessageResponseCallback callback);
    /**
     * These RAB calls take the Rab object rather than an id, and readIP's callback is typed to
     * RabIPMessageResponse.
     */
    void readIP(Rab myRab, MessageResponseCallback<RabIPMessageResponse> callback);
    void sendEnvironment(Rab myRab, MessageResponseCallback callback);
    /**
     * Takes the gateway id plus the Wi-Fi SSID, security type, passphrase and channel as separate
     * arguments, with no callback.
     */
    void configureRab(int gatewayAid, String ssid, int securityType, String wifiPassphrase, int wifiChannel);
    void cancelDataStream(int deviceId, MessageResponseCallback callback);
    void readAllMicrocontrollersVersion(int deviceId, MessageResponseCallback callback);
    /**
     * A single microcontroller is named by the same kind of id that FirmwareVersionMessageResponse
     * carries.
     */
    void readMicrocontrollerVersion(int microcontrollerId, int deviceId, MessageResponseCallback callback);
}
