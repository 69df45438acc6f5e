/*
 * Rate-limits runnables for one target. A post made at least delay ms after the last execution
 * runs at once, while closer posts are collapsed so only the latest runs later.
 */
package com.alvafen.app.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alvafen.app.ble.BluetoothLeService;

public class BufferingCommand extends DelayCommand{

	private static final String TAG = BufferingCommand.class.getSimpleName();
	
	private long lastTimestampExecuted = 0L;
	private long lastTimestampFiltered = 0L;
	
	private Runnable lastRunnableFiltered;
	
	/**
	 * Bound to the looper of the constructing thread, so executed runnables run there.
	 */
	private Handler handler = new Handler();

	private BufferingCommand(int targetID, long delay, BluetoothLeService.CommandType commandType) {
		super(targetID, delay, commandType);
		
		lastCommandHandler = new Handler(Looper.getMainLooper());
		
		LastCommandRunnable = new Runnable() {			
			@Override
			public void run() {
				Long now = System.currentTimeMillis();
				if(lastTimestampExecuted <= (now - BufferingCommand.this.delay)){
					handler.post(lastRunnableFiltered);
					lastTimestampExecuted = now;
				}
			}
		};
	}
	
	public static BufferingCommand create(int targetID, long delay, BluetoothLeService.CommandType commandType) {
		return new BufferingCommand(targetID, delay, commandType);
	}
	
	
	@Override
	public void post(Runnable runnable) {
		Long now = System.currentTimeMillis();
		if(lastTimestampExecuted <= (now - delay)){
			reset();
			handler.post(runnable);
			lastTimestampExecuted = now;
			Log.d(TAG, "Send command");
		}else{
			lastCommandHandler.removeCallbacks(LastCommandRunnable);
			lastRunnableFiltered = runnable;
			lastTimestampFiltered = now;
			// Schedules the trailing run at twice the delay after the last execution. With delay
			// 120, a last run at 1000 and a post at 1050, extraDelay is 240 - 50 = 190, so it
			// fires at 1240. The guard in LastCommandRunnable then passes, since 1000 <= 1240 -
			// 120.
			long extraDelay = delay * 2L - (lastTimestampFiltered - lastTimestampExecuted);
			lastCommandHandler.postDelayed(LastCommandRunnable, extraDelay);
			Log.d(TAG, "Filtered command");
		}
	}
	
	private void reset(){
		cancel();
		lastRunnableFiltered = null;
	}
	
	public void cancel(){
		if(LastCommandRunnable != null)
			lastCommandHandler.removeCallbacks(LastCommandRunnable);
	}
}
