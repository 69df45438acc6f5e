/*
 * A DelayCommand that runs only the most recently posted runnable once the delay has passed. Each
 * post cancels the pending runnable and schedules the new one on the main looper. For example,
 * with a delay of 100 ms, if A is posted at 0 and B at 50, A is removed and B runs at about 150.
 */
package com.alvafen.app.common;

import android.os.Handler;
import android.os.Looper;

import com.alvafen.app.ble.BluetoothLeService;

public class ThrottledCommand extends DelayCommand {

    private ThrottledCommand(long delay) {
        super(delay);
    }

    public static ThrottledCommand create(long delay) {
        return new ThrottledCommand(delay);
    }

    private ThrottledCommand(int id, long delay, BluetoothLeService.CommandType commandType) {
        super(id, delay, commandType);
    }

    public static ThrottledCommand create(int id, long delay, BluetoothLeService.CommandType commandType) {
        return new ThrottledCommand(id, delay, commandType);
    }

    @Override
    public void post(Runnable runnable) {
        // The handler is created lazily on the main looper, so runnables run on the main thread
        // whichever thread posts them.
        if (lastCommandHandler == null) {
            lastCommandHandler = new Handler(Looper.getMainLooper());
        }
        cancel();
        LastCommandRunnable = runnable;
        lastCommandHandler.postDelayed(LastCommandRunnable, delay);
    }

    public void cancel() {
        // Nothing is pending before the first post, so cancel then does nothing.
        if (LastCommandRunnable != null) {
            lastCommandHandler.removeCallbacks(LastCommandRunnable);
        }
    }
}
