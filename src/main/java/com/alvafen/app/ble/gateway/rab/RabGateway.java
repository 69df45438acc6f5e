/*
 * Carries out the gateway's lighting, scene, group and candlelight calls through the application's
 * changes service, using items looked up in the session's current location. Power, dim, white, RGB
 * and RGBW calls are each handed to throttlerManager together with the device id, a command type
 * and a runnable that does the lookup and submits the change. Scene and candlelight calls go
 * straight to the changes service. Group add and remove only broadcast ON_GROUP_UPDATED with the
 * group id.
 */
package com.alvafen.app.ble.gateway.rab;

import android.os.Bundle;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.BluetoothLeServiceAction;
import com.alvafen.app.ble.gateway.NullMeshServiceGateway;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.common.ThrottlerManager;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Device;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.google.common.collect.Lists;
import com.google.common.primitives.Shorts;

import java.util.List;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class RabGateway extends NullMeshServiceGateway {

    private static final String TAG = RabGateway.class.getSimpleName();
    /**
     * This delay is passed to the one ThrottlerManager that every throttled call below shares.
     */
    private static final int RAB_DEFAULT_DELAY = 500;
    /**
     * Appended as the last parameter of the white and rgb commands.
     */
    private static int DEFAULT_CHANNEL = 0x00;

    @App
    protected AviOnApplication application;
    @Bean
    protected AviOnSession session;

    /**
     * Shared by all throttled calls, each of which passes its device id and a command type along
     * with its runnable.
     */
    private ThrottlerManager throttlerManager = new ThrottlerManager(RAB_DEFAULT_DELAY);

    @Override
    public void power(final int deviceId, final boolean turnOn) {
        throttlerManager.throttling(deviceId, BluetoothLeService.CommandType.POWER, new Runnable() {
            @Override
            public void run() {
                // The item is looked up when the runnable runs, not when power is called, so it
                // comes from whichever location is current at that moment.
                OperableItem device = session.getCurrentLocation().getOperableItem(deviceId);
                application.getChangesService().powerOperableItem(device);
            }
        });
    }

    @Override
    public void dim(final int deviceId, final int dim) {
        throttlerManager.throttling(deviceId, BluetoothLeService.CommandType.DIM, new Runnable() {
            @Override
            public void run() {
                AviOnLogger.i(TAG, "Change dim for device " + deviceId);
                OperableItem device = session.getCurrentLocation().getOperableItem(deviceId);
                application.getChangesService().dimOperableItem(device);
            }
        });
    }

    @Override
    public void white(final int deviceId, final int white) {
        throttlerManager.throttling(deviceId, BluetoothLeService.CommandType.WHITE, new Runnable() {
            @Override
            public void run() {
                AviOnLogger.i(TAG, "White to device " + deviceId + ": " + white);
                // The value is split big-endian: white 300 is 0x012C, which gives params 1, 44 and
                // then the channel 0. The & 0xFF keeps each byte between 0 and 255, so 0xC8 stays
                // 200 instead of becoming -56.
                byte[] whiteBytes = Shorts.toByteArray((short) white);
                List<Integer> params = Lists.newArrayList();
                params.add(whiteBytes[0] & 0xFF);
                params.add(whiteBytes[1] & 0xFF);
                params.add(DEFAULT_CHANNEL);
                OperableItem device = session.getCurrentLocation().getOperableItem(deviceId);
                application.getChangesService().colorOperableItem(device, "white", params);
            }
        });
    }

    @Override
    public void rgb(final int deviceId, final int r, final int g, final int b) {
        throttlerManager.throttling(deviceId, BluetoothLeService.CommandType.RGB, new Runnable() {
            @Override
            public void run() {
                AviOnLogger.i(TAG, "RGB to device " + deviceId + ": " + r + "," + g + "," + b);
                List<Integer> params = Lists.newArrayList();
                // Colour values are passed through as given, without masking, and the channel
                // follows them.
                params.add(r);
                params.add(g);
                params.add(b);
                params.add(DEFAULT_CHANNEL);
                OperableItem device = session.getCurrentLocation().getOperableItem(deviceId);
                application.getChangesService().colorOperableItem(device, "rgb", params);
            }
        });
    }

    @Override
    public void rgbw(final int deviceId, final int r, final int g, final int b, final int w) {
        // Uses the RGB command type, the same as rgb.
        throttlerManager.throttling(deviceId, BluetoothLeService.CommandType.RGB, new Runnable() {
            @Override
            public void run() {
                AviOnLogger.i(TAG, "RGBW to device " + deviceId + ": " + r + "," + g + "," + b + "," + w);
                // Unlike rgb, no channel value follows the four colour values.
                List<Integer> params = Lists.newArrayList();
                params.add(r);
                params.add(g);
                params.add(b);
                params.add(w);
                OperableItem device = session.getCurrentLocation().getOperableItem(deviceId);
                application.getChangesService().colorOperableItem(device, "rgbw", params);
            }
        });
    }

    @Override
    public void writeScene(Scene scene, BluetoothLeService.SceneAction type) {
        // Not throttled; the scene change goes straight to the changes service.
        application.getChangesService().sceneChangeAction(scene, type);
    }

    @Override
    public void removeDevicesFromGroup(int groupId, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        // The device list is read only for its count in this log, and only the group id is
        // broadcast.
        AviOnLogger.i(TAG, "Remove from group " + groupId + " device/s: " + devices.size());
        sendGroupUpdate(groupId);
    }

    @Override
    public void addDevicesToGroup(int groupId, List<Device> devices, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        AviOnLogger.i(TAG, "Add to group " + groupId + " device/s: " + devices.size());
        sendGroupUpdate(groupId);
    }

    protected void sendGroupUpdate(int groupId) {
        Bundle extras = new Bundle();
        // Any receiver must read the group id under this same "GROUP_ID" key.
        extras.putInt("GROUP_ID", groupId);
        BluetoothLeServiceAction.ON_GROUP_UPDATED.send(extras);
    }

    @Override
    public void enableCandlelight(final int id, final boolean enable, final MessageResponseCallback callback) {
        AviOnLogger.i(TAG, "Change candlelight mode for device " + id + " to " + enable);
        List<Integer> params = Lists.newArrayList();
        // Sends 1 to enable and 0 to disable, and unlike the colour calls it runs right away.
        params.add(enable ? 1 : 0);
        OperableItem device = session.getCurrentLocation().getOperableItem(id);
        application.getChangesService().candlelight(device, params);
    }
}
