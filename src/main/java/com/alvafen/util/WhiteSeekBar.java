/*
 * A text seek bar that works in a temperature range by storing progress as an offset from a
 * minimum, and swaps its progress drawable when its enabled state changes.
 */
package com.alvafen.util;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.alvafen.R;

public class WhiteSeekBar extends SeekBarWithText {

    private int minWhiteValue;
    private int maxWhiteValue;
    
    public WhiteSeekBar(Context context) {
        this(context, null);
    }

    public WhiteSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WhiteSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    /**
     * setMax gets the span: bounds 2700 and 6500 give a max of 3800, so progress 0 means 2700.
     */
    public void setTemperatureBounds(final int min, final int max) {
        minWhiteValue = min;
        maxWhiteValue = max;
        setMax(maxWhiteValue - minWhiteValue);
    }
   
    /**
     * Only relays progress changes, just as the inherited method does.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (wrappedSeekbarChangeListener != null) {
            wrappedSeekbarChangeListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    public int getTemperatureValue() {
        return getProgress() + minWhiteValue;
    }
    
    public void setTemperatureValue(final int temperature) {
        // Subtracts the minimum, so with a minimum of 2700, a temperature of 3000 sets progress
        // 300. SeekBar clamps values that fall outside 0 to max.
        setProgress(temperature - minWhiteValue);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            // Copies the old drawable's bounds onto the new one so the track keeps its size until
            // the next layout pass.
            final Rect progressBounds = getProgressDrawable().getBounds();
            setProgressDrawable(getResources().getDrawable(R.drawable.temp_dimming));
            getProgressDrawable().setBounds(progressBounds);
        } else {
            final Rect progressBounds = getProgressDrawable().getBounds();
            setProgressDrawable(getResources().getDrawable(R.drawable.led_dimming_disabled));
            getProgressDrawable().setBounds(progressBounds);
        }
        invalidate();
    }
    
    public int getMinWhiteValue() {
        return minWhiteValue;
    }
    
}
