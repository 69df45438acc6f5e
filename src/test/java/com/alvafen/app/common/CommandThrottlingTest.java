/*
 * Tests that the throttler holds commands per target and command type and sends only the latest
 * one once the window closes, and that the buffer manager sends the first command at once and only
 * the newest of a following burst after its delay. Both managers run their work on the main
 * looper, so each test moves time forward by idling Robolectric's main looper and then checks what
 * the runnables recorded.
 */
package com.alvafen.app.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alvafen.app.ble.BluetoothLeService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandThrottlingTest {

    /**
     * Values recorded in the order the managers actually ran their runnables, so order assertions
     * check dispatch order.
     */
    private final List<String> sent = new ArrayList<String>();

    /**
     * Wraps a value in a runnable that records it only when the manager finally runs it.
     */
    private Runnable send(final String value) {
        return new Runnable() {
            @Override
            public void run() {
                sent.add(value);
            }
        };
    }

    /**
     * Runs every main-looper task due within the next millis of looper time; nothing posted to the
     * looper runs without this.
     */
    private void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void throttlingSendsOnlyTheLastValueOncePerTargetAndType() {
        ThrottlerManager throttler = new ThrottlerManager(100);
        throttler.throttling(7, BluetoothLeService.CommandType.DIM, send("dim 10"));
        advance(50);
        throttler.throttling(7, BluetoothLeService.CommandType.DIM, send("dim 20"));
        throttler.throttling(8, BluetoothLeService.CommandType.DIM, send("other light"));
        // The second DIM call for target 7 at 50 ms restarts its window, so nothing is due at 149
        // ms; the earlier "dim 10" is dropped rather than sent.
        advance(99);
        assertEquals(0, sent.size());
        // At 150 ms (50 + 100), both target 7 and target 8 are due, showing the two targets are
        // throttled separately.
        advance(1);
        assertEquals(2, sent.size());
        assertEquals("dim 20", sent.get(0));
        assertEquals("other light", sent.get(1));
    }

    @Test
    public void bufferingSendsTheFirstAtOnceAndTheNewestOfABurstAfterTheDelay() throws InterruptedException {
        BufferManager buffer = new BufferManager(120);
        buffer.buffering(7, BluetoothLeService.CommandType.RGB, send("red"));
        // A zero-length idle still runs tasks already due, which is how the first buffered command
        // is sent immediately.
        advance(0);
        assertEquals(1, sent.size());
        buffer.buffering(7, BluetoothLeService.CommandType.RGB, send("green"));
        buffer.buffering(7, BluetoothLeService.CommandType.RGB, send("blue"));
        // At 100 ms the 120 ms delay has not passed, so the burst is still held.
        advance(100);
        assertEquals(1, sent.size());
        // The command compares wall-clock times, so real time has to pass the delay too.
        Thread.sleep(150);
        advance(200);
        assertEquals(2, sent.size());
        assertEquals("blue", sent.get(1));
    }
}
