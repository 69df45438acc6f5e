/*
 * A CommandManager whose commands are ThrottledCommands, so each post replaces the pending
 * runnable of the command fetched for that count and command type. It uses a 100 ms delay unless
 * another is given to the constructor, and a per-call delay can override that.
 */
package com.alvafen.app.common;

import com.alvafen.app.ble.BluetoothLeService;

public class ThrottlerManager extends CommandManager<ThrottledCommand> {

    private static final long DEFAULT_DELAY = 100;

    private long delay = 0;

    public ThrottlerManager() {
        delay = DEFAULT_DELAY;
    }

    public ThrottlerManager(long delay) {
        this.delay = delay;
    }

    /**
     * Uses the delay set in the constructor.
     */
    public void throttling(Integer currentCount,
                           BluetoothLeService.CommandType commandType, Runnable runnable) {
        throttling(currentCount, delay, commandType, runnable);
    }

    public void throttling(Integer currentCount, long delay,
                           BluetoothLeService.CommandType commandType, Runnable runnable) {
        final ThrottledCommand command = getCommand(currentCount, delay, commandType);
        post(command, runnable);
    }

    @Override
    protected ThrottledCommand createCommand(int id, long delay, BluetoothLeService.CommandType commandType) {
        return ThrottledCommand.create(id, delay, commandType);
    }
}
