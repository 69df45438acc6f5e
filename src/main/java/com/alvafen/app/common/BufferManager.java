/*
 * Throttles Bluetooth commands per target and command type by routing each runnable through a
 * shared BufferingCommand, using 120 ms unless another delay is given.
 */
package com.alvafen.app.common;

import com.alvafen.app.ble.BluetoothLeService;

public class BufferManager extends CommandManager<BufferingCommand>{
	
	private static final long DEFAULT_DELAY = 120L;
	
	private long delay = 0;
	
	public BufferManager() {
		super();
		this.delay = DEFAULT_DELAY;
	}
	
	public BufferManager(long delay) {
		super();
		this.delay = delay;
	}
	
	public void buffering(Integer targetID, BluetoothLeService.CommandType type, Runnable runnable){
		buffering(targetID, delay, type, runnable);
	}
	
	/**
	 * timeLimit only counts when no equal command exists yet; a reused command keeps the delay it
	 * was created with.
	 */
	public void buffering(Integer targetID, long timeLimit,BluetoothLeService.CommandType type, Runnable runnable){
		BufferingCommand command = getCommand(targetID, timeLimit, type);
		post(command, runnable);
	}

	@Override
	protected BufferingCommand createCommand(int targetID, long delay,
			BluetoothLeService.CommandType commandType) {
		return BufferingCommand.create(targetID, delay, commandType);
	}
}
