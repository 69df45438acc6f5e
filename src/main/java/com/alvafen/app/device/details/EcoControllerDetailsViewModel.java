/*
 * Writes eco controller sensor settings both to the stored ControllerConfiguration and to the
 * device over BLE. Each public save method sets values on the configuration and persists them
 * through the superclass (saveAndUpdate, or confirmChanges in saveChanges), then sends BLE
 * commands; the ...BLE methods send only the commands for a given device id. Multi-step writes are
 * chained: each command is issued from the previous command's onMessageEnd, and the caller's
 * callback is passed to the last one. In sensorTimer, sensorDimming and sensorCCT, slot 1 carries
 * the standby values and slot 0 the first ones.
 */
package com.alvafen.app.device.details;

import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.domain.Controller;
import com.alvafen.domain.ControllerConfiguration;

import java.io.Serializable;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EBean;

@EBean
public class EcoControllerDetailsViewModel extends BaseControllerDetailsViewModel<Controller>
        implements Serializable {

    private static String TAG = EcoControllerDetailsViewModel.class.getSimpleName();
    /**
     * Upper bound of the sensitivity scale that reduceLevelValue clamps to.
     */
    private int MAX_LEVEL = 7;


    @Background
    public void saveChanges(final MessageResponseCallback callback, final boolean switchStatus, final boolean isEvent2Active) {
        // The switch states are set on the configuration before confirmChanges, so the persisted
        // copy includes them.
        final ControllerConfiguration configuration = getControllerConfiguration();
        configuration.setIsActive(switchStatus);
        configuration.setEvent2Active(isEvent2Active);
        super.confirmChanges();
        // Dusk-to-dawn and standby duration are not parameters; they come from the configuration,
        // i.e. from earlier saveDuration2 calls.
        saveSensorModeBLE(
                getAviId(),
                switchStatus,
                isEvent2Active,
                configuration.isDuskToDawnActive(),
                configuration.getStandByDuration(),
                callback);
    }

    public void saveSensorModeBLE(final int deviceId, boolean motionActive, final boolean event2Active, final boolean duskToDawn, final int standByDuration, final MessageResponseCallback callback) {

        // Motion on selects AUTO; motion off selects DISABLE_OFF.
        final BluetoothLeService.EatonSensorMode sensorMode = motionActive
                ? BluetoothLeService.EatonSensorMode.AUTO
                : BluetoothLeService.EatonSensorMode.DISABLE_OFF;

        // The next command is sent whatever resultCode this one returns, and the caller's callback
        // sees only the final timer result.
        getBLEService().sensorMode(deviceId, sensorMode, new MessageResponseCallback<AcknowledgeMessageResponse>() {

            @Override
            public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode resultCode) {

                // Night mode is enabled only when event 2 and dusk-to-dawn are both on.
                final BluetoothLeService.SensorDaylightMode daylightMode = event2Active && duskToDawn
                        ? BluetoothLeService.SensorDaylightMode.NIGHT_ENABLE
                        : BluetoothLeService.SensorDaylightMode.DISABLED;

                getBLEService().sensorDaylightMode(deviceId, daylightMode, new MessageResponseCallback<AcknowledgeMessageResponse>() {

                    @Override
                    public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode resultCode) {
                        // standByDuration is stored in seconds; split it into hours, minutes and seconds
                        int hours = 0;
                        int minutes = 0;
                        int seconds = 0;
                        // With event 2 off, slot 1 is sent 0 h 0 m 0 s.
                        if (event2Active) {
                            minutes = standByDuration / 60;
                            seconds = standByDuration - minutes * 60;
                            // Example: 3725 s gives minutes 62 and seconds 5, then hours 1 and
                            // minutes 2. At most one hour is carried.
                            if (minutes >= 60) {
                                hours = 1;
                                minutes = minutes - 60;
                            }
                        }
                        getBLEService().sensorTimer(deviceId, 1, hours, minutes, seconds, callback);
                    }
                });
            }
        });
    }

    public void saveDuration1(int mm, int ss, final MessageResponseCallback callback) {
        // The configuration keeps the duration in seconds, e.g. 2 m 30 s is stored as 150.
        getControllerConfiguration().setDuration(mm * 60 + ss);
        // Here the BLE write is issued before saveAndUpdate, while the other save methods persist
        // first.
        saveDuration1BLE(getAviId(), mm, ss, callback);
        super.saveAndUpdate();
    }

    public void saveDuration1BLE(int deviceId, int mm, int ss, final MessageResponseCallback callback) {

        int hh = 0;
        // Example: 75 m becomes 1 h 15 m; only one hour is carried out of the minutes.
        if (mm >= 60) {
            hh = 1;
            mm = mm - 60;
        }

        getBLEService().sensorTimer(deviceId, 0, hh, mm, ss, callback);
    }

    public void saveDuration2(int mm, int ss, boolean full, final MessageResponseCallback callback) {
        getControllerConfiguration().setDuskToDawnActive(full);
        getControllerConfiguration().setStandByDuration(mm * 60 + ss);
        // Saving a standby duration always marks event 2 active.
        getControllerConfiguration().setEvent2Active(true);
        super.saveAndUpdate();
        saveDuration2BLE(getAviId(), mm, ss, full, callback);
    }

    public void saveDuration2BLE(final int deviceId, int mm, final int ss, final boolean full, final MessageResponseCallback callback) {

        int hh = 0;
        if (mm >= 60) {
            hh = 1;
            mm = mm - 60;
        }
        // Copies are needed because the anonymous callback can capture only effectively final
        // locals.
        final int mFinal = mm;
        final int hhFinal = hh;
        getBLEService().sensorDaylightMode(
                deviceId,
                full
                        ? BluetoothLeService.SensorDaylightMode.NIGHT_ENABLE
                        : BluetoothLeService.SensorDaylightMode.DISABLED,
                new MessageResponseCallback<AcknowledgeMessageResponse>() {

                    @Override
                    public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode resultCode) {
                        // With dusk-to-dawn on, no timer is sent and the caller gets the
                        // daylight-mode acknowledgement directly.
                        if (!full) {
                            getBLEService().sensorTimer(deviceId, 1, hhFinal, mFinal, ss, callback);
                        } else {
                            callback.onMessageEnd(response, resultCode);
                        }
                    }
                });
    }

    public void saveDim1(final int value, final MessageResponseCallback callback) {
        getControllerConfiguration().setInitialDimming(value);
        super.saveAndUpdate();
        saveDim1BLE(getAviId(), value, callback);
    }

    public void saveDim1BLE(int deviceId, int value, final MessageResponseCallback callback) {
        getBLEService().sensorDimming(deviceId, 0, value, callback);
    }

    public void saveDim2(int value, final MessageResponseCallback callback) {
        getControllerConfiguration().setStandByDim(value);
        super.saveAndUpdate();
        saveDim2BLE(getAviId(), value, callback);
    }

    public void saveDim2BLE(int deviceId, int value, final MessageResponseCallback callback) {
        getBLEService().sensorDimming(deviceId, 1, value, callback);
    }

    public void saveCCT1(int cct, final MessageResponseCallback callback) {
        getControllerConfiguration().setCct(cct);
        super.saveAndUpdate();
        saveCCT1BLE(getAviId(), cct, callback);
    }

    public void saveCCT1BLE(int deviceId, int cct, final MessageResponseCallback callback) {
        getBLEService().sensorCCT(deviceId, 0, cct, callback);
    }

    public void saveCCT2(int cct, final MessageResponseCallback callback) {
        getControllerConfiguration().setStandbyCCT(cct);
        super.saveAndUpdate();
        saveCCT2BLE(getAviId(), cct, callback);
    }

    public void saveCCT2BLE(int deviceId, int cct, final MessageResponseCallback callback) {
        getBLEService().sensorCCT(deviceId, 1, cct, callback);
    }

    // Maps a 0-100 percentage onto the sensor's 0-7 sensitivity scale
    private int reduceLevelValue(int value) {
        // Example: 50 gives 400 / 100 = 4; 100 gives 8, which is clamped to 7; 12 gives 96 / 100 =
        // 0.
        value = (value * 8) / 100;
        return Math.min(value, MAX_LEVEL);
    }

    public void saveMotionValue(final int value, final MessageResponseCallback callback) {
        getControllerConfiguration().setMotionSensitivity(value);
        super.saveAndUpdate();
        // Always switches the sensor to AUTO before setting sensitivity, so saving motion
        // sensitivity also enables motion mode.
        saveMotionAndModeValueBLEOnly(BluetoothLeService.EatonSensorMode.AUTO, value, callback);
    }

    public void saveMotionAndModeValueBLEOnly(BluetoothLeService.EatonSensorMode mode, final int value, final MessageResponseCallback callback) {
        // Mode is written first; sensitivity is sent from its callback, and getAviId is read again
        // at that time.
        saveModeBLEOnly(getAviId(), mode, new MessageResponseCallback() {
            @Override
            public void onMessageEnd(MessageResponse response, MessageResponseCode resultCode) {
                saveMotionValueBLEOnly(getAviId(), value, callback);
            }
        });
    }

    public void saveModeBLEOnly(int deviceId, BluetoothLeService.EatonSensorMode mode, MessageResponseCallback callback) {
        getBLEService().sensorMode(deviceId, mode, callback);
    }

    public void saveMotionValueBLEOnly(int deviceId, int value, MessageResponseCallback callback) {
        // The stored value keeps the 0-100 percentage; only the BLE command receives the reduced
        // 0-7 level.
        getBLEService().sensorSensitivity(deviceId, reduceLevelValue(value), callback);
    }


    public void savePhotocellValue(int value, final MessageResponseCallback callback) {
        getControllerConfiguration().setPhotocell(value);
        super.saveAndUpdate();
        savePhotocellValueBLE(getAviId(), value, callback);
    }

    public void savePhotocellValueBLE(int deviceId, int value, final MessageResponseCallback callback) {
        // Unlike motion sensitivity, the photocell value is converted through the inherited
        // dimmingValue with true as its second argument.
        getBLEService().sensorPhotocellSensitivity(deviceId, dimmingValue(value, true), callback);
    }
}
