package com.alvafen.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.alvafen.AppHarness;
import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.countdown.CountdownActivity_;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Issue 10 jobs, each on a signed-up user's location with two lamps. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    private RecordingBluetoothLeService ble;

    @Before
    public void seed() throws IOException {
        JobSeed.seed("ana@example.org");
        ble = Robolectric.buildService(RecordingBluetoothLeService.class).create().get();
        JobSeed.services(ble);
    }

    @After
    public void reset() {
        AppHarness.reset();
    }

    static Activity open(Intent intent) {
        try {
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            AppHarness.idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aCountdownStartsRunsDownAndIsCancelled() {
        Activity screen = open(CountdownActivity_.intent(AviOnApplication.getInstance()).itemLocator(JobSeed.lamp.getLocator()).get());
        ((antistatic.spinnerwheel.WheelVerticalView) screen.findViewById(R.id.minute)).setCurrentItem(1);
        screen.findViewById(R.id.on).performClick();
        screen.findViewById(R.id.start_stop).performClick();
        String before = ((TextView) screen.findViewById(R.id.time)).getText().toString();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        String after = ((TextView) screen.findViewById(R.id.time)).getText().toString()
                + ((TextView) screen.findViewById(R.id.time_seconds)).getText();
        assertFalse(before + " / " + after, after.equals(before));
        screen.findViewById(R.id.start_stop).performClick();

        assertEquals(Arrays.asList("countdown 1 0:1 " + BluetoothLeService.CountdownAction.ON, "reset countdown 1"), ble.sent);
    }
}
