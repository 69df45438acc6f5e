/*
 * Tests CountdownService: starting a countdown for a device marks its timer active and sets its
 * total, the service then broadcasts the remaining millis each tick until zero and deactivates the
 * timer, and stopTimer ends a running one. Ticks are collected through a local broadcast receiver
 * while the main looper is advanced four seconds.
 */
package com.alvafen.app.countdown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.alvafen.domain.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** A countdown runs down second by second for its item, and a cancelled one stops. */
@RunWith(RobolectricTestRunner.class)
public class CountdownServiceTest {

    @Test
    public void aCountdownTicksDownToZeroAndAStoppedOneEnds() {
        Context context = RuntimeEnvironment.getApplication();
        // The generated service subclass is created and given a start command so its timers can
        // run.
        CountdownService service = Robolectric.buildService(CountdownService_.class).create().startCommand(0, 1).get();
        final Device lamp = new Device(7);
        final List<Long> ticks = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for other items are ignored, matched by the device's identifier in
                // the name extra.
                if (lamp.getIdentifier().equals(intent.getStringExtra(CountdownService.COUNTDOWN_EXTRA_NAME))) {
                    // -1 is recorded if a broadcast has no millis extra, which then breaks the
                    // decreasing-order check.
                    ticks.add(intent.getLongExtra(CountdownService.COUNTDOWN_EXTRA_MILLIS, -1));
                }
            }
        }, new IntentFilter(CountdownService.BROADCAST_ACTION_COUNTDOWN));

        // The length is given in seconds: 3 becomes a total of 3000 ms.
        service.startNewCountdown(lamp, 3);
        assertTrue(service.isTimerActive(lamp));
        assertEquals(3000, service.getTotalMillis(lamp));

        // Four seconds of looper time cover the three-second countdown plus its final tick.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);

        // At least one tick per second; each must be strictly smaller than the one before, and the
        // last must be zero.
        assertTrue(ticks.size() >= 3);
        for (int i = 1; i < ticks.size(); i++) {
            assertTrue(ticks.get(i) < ticks.get(i - 1));
        }
        assertEquals(Long.valueOf(0), ticks.get(ticks.size() - 1));
        assertFalse(service.isTimerActive(lamp));

        // A fresh 60-second countdown stopped at once reports inactive without any time passing.
        service.startNewCountdown(lamp, 60);
        service.stopTimer(lamp);
        assertFalse(service.isTimerActive(lamp));
    }
}
