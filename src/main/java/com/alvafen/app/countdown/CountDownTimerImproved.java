package com.alvafen.app.countdown;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.alvafen.domain.ItemLocator;

/**
 * A countdown driven by a main-looper Handler that can be paused and resumed; onTick and onFinish
 * run on the main thread.
 */
public abstract class CountDownTimerImproved {

    private final long mMillisInFuture;

    private final long mCountdownInterval;

    private long mStopTimeInFuture;
    
    private long mPauseTime;
    
    private long mMillisLeft;
    
    private boolean mCancelled = false;

    private boolean mPaused = false;
    
	private ItemLocator mItemLocator;

/** Unique message code */
    private static final int MSG = 1;


    public CountDownTimerImproved(final long millisInFuture, final long countDownInterval) {
        mMillisInFuture = millisInFuture;
        mCountdownInterval = countDownInterval;
    }

    public boolean isActive() {
		return !mCancelled; 
	}

    public boolean isPaused() {
    	return mPaused; 
    }
    
    /**
     * Cancel the countdown.
     */
    public final void cancel() {
        mHandler.removeMessages(MSG);
        mCancelled = true;

    }

    /**
     * Start the countdown.
     */
    public synchronized final CountDownTimerImproved start() {
        // A non-positive duration finishes at once, with no ticks and no change to the cancelled
        // or paused flags.
        if (mMillisInFuture <= 0) {
            onFinish();
            return this;
        }
        // elapsedRealtime is used so that changes to the wall clock do not move the end time.
        mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        mHandler.sendMessage(mHandler.obtainMessage(MSG));
        mCancelled = false;
        mPaused = false;
        return this;
    }

    /**
     * Pauses the countdown
     */
    public long pause()  {
    	// Remember the remaining time so that resume() can restore the stop time
    	mPauseTime = mStopTimeInFuture - SystemClock.elapsedRealtime();
    	mPaused = true;
    	return mPauseTime;
    }
    
    /**
     * Resume countdown following a pause
     */
    public long resume() {
    	// If pause left 4000 ms, the new stop time is now + 4000.
    	mStopTimeInFuture = mPauseTime + SystemClock.elapsedRealtime();
    		mPaused = false;
        	// Restarts the tick loop, which the handler stops while paused.
        	mHandler.removeMessages(MSG);
        	mHandler.sendMessage(mHandler.obtainMessage(MSG));
    		return mPauseTime;
    }

    /**
     * Get the millis of time left on countdown
     */
    public long getMillisLeft() {
    	// Updated only when the handler runs, so it can lag by up to one interval and does not
    	// change while paused.
    	return mMillisLeft;
    }
    
    /**
     * Get the total millis in future time
     */
    public long getTotalMillis() {
    	return mMillisInFuture;
    }

    public ItemLocator getmItemLocator() {
		return mItemLocator;
	}

	public void setmItemLocator(ItemLocator mItemLocator) {
		this.mItemLocator = mItemLocator;
	}

	/**
     * Callback fired on regular interval.
     * @param millisUntilFinished The amount of time until finished.
     */
    
    public abstract void onTick(long millisUntilFinished);

    /**
     * Callback fired when the time is up.
     */
    public abstract void onFinish();


    private Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {

            synchronized (CountDownTimerImproved.this) {
            	// A paused timer consumes the message without rescheduling, which ends the loop.
            	if (!mPaused) {
	            	final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
	            	mMillisLeft = millisLeft;
	
	                if (millisLeft <= 0) {
	                    // The timer is marked inactive before onFinish, so isActive is already
	                    // false inside the callback.
	                    mCancelled = true;
	                    onFinish();
	                } else if (millisLeft < mCountdownInterval) {
	                    // no tick, just delay until done
	                    sendMessageDelayed(obtainMessage(MSG), millisLeft);
	                } else {
	                    long lastTickStart = SystemClock.elapsedRealtime();
	                    onTick(millisLeft);
	
	                    // take into account user's onTick taking time to execute
	                    long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();
	
	                    // special case: user's onTick took more than interval to
	                    // complete, skip to next interval
	                    while (delay < 0) delay += mCountdownInterval;
	
	                    // onTick may call cancel, and this check keeps a cancelled timer from
	                    // rescheduling.
	                    if (!mCancelled) {
                            sendMessageDelayed(obtainMessage(MSG), delay);
	                    }
	                }
            	}
            }
        }
    };
}
