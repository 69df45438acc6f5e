/*
 * A SeekBar that draws a text label centered over the thumb position and passes its change events
 * on to a listener that callers set. The constructor registers the bar as its own change listener
 * through the superclass. The overridden setOnSeekBarChangeListener only stores the caller's
 * listener, so every event goes through the three relay methods first. onSizeChanged fits the
 * label font to the new width, and setOverlayText triggers the redraw that onDraw performs.
 */
package com.alvafen.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekBarWithText extends SeekBar implements android.widget.SeekBar.OnSeekBarChangeListener {

    protected Paint textPaint;
    protected String overlayText = "";
    /**
     * The font size comes from the width of this four-character string, not from the actual label.
     */
    private static final String sampleText = "0000";
    private static final int textMargin = 50;
    private static final int leftPlusRightTextMargins = textMargin * 2;
    private static final int maxFontSize = 44;
    private static final int minFontSize = 32;
    protected OnSeekBarChangeListener wrappedSeekbarChangeListener;

    public SeekBarWithText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // This must call the superclass method because the override below only stores the listener
        // and would never hook the bar up.
        super.setOnSeekBarChangeListener(this);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.LEFT);
    }

    public SeekBarWithText(final Context context) {
        this(context, null);
    }

    public SeekBarWithText(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Leaves 50 px free on each side.
        setFontSmallEnoughToFit(w - leftPlusRightTextMargins);
    }

    protected void setFontSmallEnoughToFit(final int maxWidth) {
        int fontSize = maxFontSize;
        textPaint.setTextSize(maxFontSize);
        // Steps down one size at a time from 44 and never goes below 32, so on a very narrow bar
        // the sample can still be wider than maxWidth.
        while (textPaint.measureText(sampleText) > maxWidth && fontSize > minFontSize) {
            --fontSize;
            textPaint.setTextSize(fontSize);
        }
    }

    public void setOverlayText(final String overlayText) {
        this.overlayText = overlayText;
        invalidate();
    }

    @Override
    protected synchronized void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn for empty text or a disabled bar.
        if ((overlayText.length() == 0) || !isEnabled()) {
            return;
        }
        canvas.save();
        // Maps progress onto the track between the thumb offsets. With width 500, offset 20, max
        // 100 and progress 50, x is 50*460/100 + 20 = 250. A max of 0 would divide by zero.
        final int textX = (getProgress() * (getWidth() - (2 * getThumbOffset()))) / getMax() + getThumbOffset();
        final int textHalfWidth = (int) textPaint.measureText(overlayText) / 2;
        // Centers the text on x, and a baseline of minus the ascent puts the tops of the glyphs at
        // the view's top edge.
        canvas.drawText(overlayText, textX - textHalfWidth, -textPaint.ascent(), textPaint);
        canvas.restore();
    }

    @Override
    public void setOnSeekBarChangeListener(final OnSeekBarChangeListener listener) {
        this.wrappedSeekbarChangeListener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (wrappedSeekbarChangeListener != null) {
            wrappedSeekbarChangeListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (wrappedSeekbarChangeListener != null) {
            wrappedSeekbarChangeListener.onStartTrackingTouch(seekBar);
        }

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (wrappedSeekbarChangeListener != null) {
            wrappedSeekbarChangeListener.onStopTrackingTouch(seekBar);
        }
    }
}
