package com.alvafen.app.jobs;

import com.alvafen.app.AviOnSession_;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.Bridge.BridgeController_;
import com.alvafen.app.ble.gateway.NullMeshServiceGateway_;
import com.alvafen.app.ble.gateway.rab.RabGateway_;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.domain.Controller;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The app's BLE service with its bridge taken as connected: the commands the jobs send are logged
 * as they reach it, and acknowledged as the simulating gateway (GenymotionServiceGateway) does.
 */
public class RecordingBluetoothLeService extends BluetoothLeService {

    final List<String> sent = new ArrayList<String>();

    /** Injects what BluetoothLeService_ injects, then creates as the app's service does. */
    @Override
    public void onCreate() {
        session = AviOnSession_.getInstance_(this);
        bridgeController = BridgeController_.getInstance_(this);
        mRabGateway = RabGateway_.getInstance_(this);
        mNullMeshServiceGateway = NullMeshServiceGateway_.getInstance_(this);
        initializeGateway();
        super.onCreate();
    }

    @Override
    public boolean isMeshActive() {
        return true;
    }

    @Override
    public void associateSchedule(Map<Schedule, List<OperableItem>> scheduleWhere, MessageResponseCallback<AcknowledgeMessageResponse> callback,
                                  boolean resetFirst, int quantity, boolean isSequential, Schedule gadgetScheduleData) {
        for (Map.Entry<Schedule, List<OperableItem>> entry : scheduleWhere.entrySet()) {
            sent.add("schedule " + entry.getKey().getName() + " to " + entry.getValue());
        }
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }

    @Override
    public void countdown(int targetID, int hours, int minutes, CountdownAction action) {
        sent.add("countdown " + targetID + " " + hours + ":" + minutes + " " + action);
    }

    @Override
    public void resetCountdown(int targetID) {
        sent.add("reset countdown " + targetID);
    }

    @Override
    public void associate(Controller controller, MessageResponseCallback callback, int bufferIndex) {
        sent.add("associate " + controller.getAviId() + " with " + controller.getOperableItem().getAviId());
    }

    @Override
    public void sensorMode(int targetID, EatonSensorMode mode, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        sent.add("mode " + targetID + " " + mode);
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }

    @Override
    public void sensorSensitivity(int targetID, int sensitivity, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
        sent.add("sensitivity " + targetID + " " + sensitivity);
        callback.onMessageEnd(new AcknowledgeMessageResponse(MessageResponseCode.SUCCESS), MessageResponseCode.SUCCESS);
    }
}
