/*
 * Runs ScheduleAndScenesHelper against a stub BLE service and checks what reaches it. The stub
 * logs each schedule it is asked to send with its device count, answers success at once, and logs
 * any removal. The callback results go into the same list as the stub's messages, so one assertion
 * checks both order and count. The lamp listed twice gives a single entry for one device. The
 * delete with no devices logs no remove but still reports SUCCESS through done.
 */
package com.alvafen.app.device.schedule;

import static org.junit.Assert.assertEquals;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.domain.Device;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Schedule;
import com.alvafen.domain.schedule.Time;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A schedule is sent to each of its devices once, and deleting it from no device sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleAndScenesHelperTest {

    @Test
    public void aScheduleGoesToItsDevicesOnceAndANoDeviceDeleteSendsNothing() {
        final List<String> sent = new ArrayList<String>();
        AviOnApplication.getInstance().setBLEService(new BluetoothLeService() {
            @Override
            public void associateSchedule(Map<Schedule, List<OperableItem>> scheduleWhere, MessageResponseCallback<AcknowledgeMessageResponse> callback,
                                          boolean resetFirst, int quantity, boolean isSequential, Schedule gadgetScheduleData) {
                // Each map entry is logged as the schedule's effective start time and the size of
                // its item list; since the same lamp is given twice, the size 1 asserted below
                // shows the helper dropped the duplicate before this call.
                for (Map.Entry<Schedule, List<OperableItem>> entry : scheduleWhere.entrySet()) {
                    sent.add("schedule " + entry.getKey().getEffectiveStartTime() + " to " + entry.getValue().size());
                }
                // Acknowledges with a null response and SUCCESS, and the helper passes this on to
                // done as the first "done SUCCESS".
                callback.onMessageEnd(null, MessageResponseCode.SUCCESS);
            }

            @Override
            public void removeSchedule(Map<Schedule, List<OperableItem>> scheduleWhere, MessageResponseCallback<AcknowledgeMessageResponse> callback) {
                sent.add("remove");
            }
        });
        ScheduleAndScenesHelper helper = ScheduleAndScenesHelper_.getInstance_(AviOnApplication.getInstance());
        // Schedule id 3, running from 20:00 to 23:30; its effective start prints as "8 PM" in the
        // log.
        Schedule schedule = new Schedule(3, new Time(20, 0), new Time(23, 30), null);
        Device lamp = new Device(7);
        MessageResponseCallback<AcknowledgeMessageResponse> done = new MessageResponseCallback<AcknowledgeMessageResponse>() {
            @Override
            public void onMessageEnd(AcknowledgeMessageResponse response, MessageResponseCode code) {
                sent.add("done " + code);
            }
        };

        // The list holds the same Device twice, which is the duplicate case being checked.
        helper.createOrUpdateSchedule(schedule, Arrays.<OperableItem>asList(lamp, lamp), false, 0, null, done);
        // An empty device list: the log shows that removeSchedule is never reached, yet done still
        // receives SUCCESS.
        helper.deleteSchedules(schedule, Collections.<OperableItem>emptyList(), done);

        assertEquals(Arrays.asList("schedule 8 PM to 1", "done SUCCESS", "done SUCCESS"), sent);
    }
}
