/*
 * Base for timed commands keyed by target ID and command type. It holds the delay and the handler
 * state that subclasses use to schedule a trailing run.
 */
package com.alvafen.app.common;

import android.os.Handler;

import com.alvafen.app.ble.BluetoothLeService;

public abstract class DelayCommand {

	protected int targetID = 0;
	protected BluetoothLeService.CommandType commandType = BluetoothLeService.CommandType.UNKNOWN;
	protected long delay = 0;
	
	protected Runnable LastCommandRunnable = null;
	protected Handler lastCommandHandler;
	
	protected DelayCommand(int targetID, long delay, BluetoothLeService.CommandType commandType) {
		super();
		this.targetID = targetID;
		this.delay = delay;
		this.commandType = commandType;
	}
	
	protected DelayCommand(long delay) {
		super();
		this.delay = delay;
	}
	
	public void setDelay(int delay) {
		this.delay = delay;
	}
	
	/**
	 * Delay is ignored, so commands that differ only in delay are equal. hashCode sums the same
	 * two keys, so target 5 with ordinal 2 gives 7.
	 */
	@Override
	public boolean equals(Object o) {
		if(o == null || getClass() != o.getClass()) return false;
		
		DelayCommand rhs = (DelayCommand)o;
		return rhs.targetID == this.targetID && this.commandType.equals(rhs.commandType);
	}
	
	@Override
	public int hashCode() {
		return targetID + this.commandType.ordinal();
	}
	
	protected abstract void post(Runnable runnable);
}
