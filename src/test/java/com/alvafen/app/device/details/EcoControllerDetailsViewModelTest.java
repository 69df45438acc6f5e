/*
 * Checks how the eco controller view model turns two sensor delays into BLE calls. A stub BLE
 * service records every call into one shared list instead of sending it. Three saves then run in
 * order, and the test compares the whole list, so both the content and the order of the calls are
 * checked.
 */
package com.alvafen.app.device.details;

import static org.junit.Assert.assertEquals;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A sensor's time delays as they reach the gateway: an hour split off, and dusk to dawn in place of a timer. */
@RunWith(RobolectricTestRunner.class)
public class EcoControllerDetailsViewModelTest {

    @Test
    public void delaysReachTheSensorAsHoursMinutesAndSeconds() {
        // The stubs and the done callback all append here, so the final assert also fixes the
        // order in which calls happened.
        final List<String> sent = new ArrayList<String>();
        // The app's BLE service is swapped for a stub, so the view model's calls are recorded
        // rather than sent to a device.
        AviOnApplication.getInstance().setBLEService(new BluetoothLeService() {
            @Override
            public void sensorTimer(int targetID, int whichDelay, int hours, int minutes, int seconds,
                                    MessageResponseCallback<AcknowledgeMessageResponse> callback) {
                // This stub never calls its callback, so no "done" entry can follow a timer.
                sent.add("timer " + targetID + " " + whichDelay + " " + hours + ":" + minutes + ":" + seconds);
            }

            @Override
            public void sensorDaylightMode(int targetID, SensorDaylightMode daylightMode,
                                           MessageResponseCallback<AcknowledgeMessageResponse> callback) {
                sent.add("daylight " + targetID + " " + daylightMode);
                // The daylight stub acknowledges at once with SUCCESS, so whatever waits on that
                // acknowledgement goes on.
                callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
            }
        });
        EcoControllerDetailsViewModel viewModel = EcoControllerDetailsViewModel_.getInstance_(AviOnApplication.getInstance());
        MessageResponseCallback<AcknowledgeMessageResponse> done = new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                sent.add("done " + code);
            }
        };

        // 75 minutes and 30 seconds are expected as delay 0 at 1:15:30, because 75 minutes is 1
        // hour plus 15 minutes.
        viewModel.saveDuration1BLE(9, 75, 30, done);
        // With dusk to dawn off, DISABLED is sent first and, once acknowledged, delay 1 goes out
        // as 0:5:0.
        viewModel.saveDuration2BLE(9, 5, 0, false, done);
        // With dusk to dawn on, only NIGHT_ENABLE goes out with no timer, and its acknowledgement
        // reaches done as SUCCESS.
        viewModel.saveDuration2BLE(9, 5, 0, true, done);

        assertEquals(Arrays.asList("timer 9 0 1:15:30",
                "daylight 9 DISABLED", "timer 9 1 0:5:0",
                "daylight 9 NIGHT_ENABLE", "done SUCCESS"), sent);
    }
}
