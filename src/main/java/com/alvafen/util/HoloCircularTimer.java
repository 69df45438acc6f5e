package com.alvafen.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

/**
 * The countdown dial: the ring is drawn in the progress background colour (the time left) and the
 * elapsed fraction, given by {@link #setProgress(float)}, is drawn over it from the top, clockwise.
 */
public class HoloCircularTimer extends HoloCircularProgressBar {

    private static final int ELAPSED_COLOR = Color.parseColor("#C7CDD4");

    public HoloCircularTimer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setProgressColor(ELAPSED_COLOR);
    }

    public void setProgressBackgroundColor(final int color) {
        setTrackColor(color);
    }
}
