/*
 * Hue slider whose progress 0-359 is a hue. The track can be replaced by a rainbow gradient, and
 * the thumb is tinted with the current hue. Enabling rebuilds the gradient track and the on-thumb,
 * while disabling swaps in fixed disabled drawables, and both keep the old track bounds.
 */
package com.alvafen.util;

import android.content.Context;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import com.alvafen.R;

public class RGBSeekBar extends SeekBarWithText {

    private boolean hueScaleDrawableCreated;

    public RGBSeekBar(Context context) {
        this(context, null);
    }

    public RGBSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RGBSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // One step per degree, matching the 360 gradient colours.
        setMax(359);
        hueScaleDrawableCreated = false;
    }

    /**
     * Builds a 360-stop gradient across the view width, one colour per degree and spaced evenly
     * since no positions are given, with 4dp rounded corners. Before layout getWidth() is 0, so
     * this should run once the view is measured. The old bounds are reapplied because the new
     * drawable starts without them.
     */
    public void makeHUEScaleDrawable() {
        Rect bounds = getProgressDrawable().getBounds();

        //draw ShapeDrawable with hue gradient
        int colors[] = new int[360];
        for (int i = 0; i < 360; ++i) {
            colors[i] = ColorsUtils.colorFromHue(i);
        }


        Shader shader = new LinearGradient(0, 0, this.getWidth(), 0, colors, null, Shader.TileMode.CLAMP);
        RectShape r = new RectShape();
        ShapeDrawable shapeDrawable = new ShapeDrawable(r);
        shapeDrawable.getPaint().setShader(shader);
        shapeDrawable.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        float cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        shapeDrawable.getPaint().setPathEffect(new CornerPathEffect(cornerRadius));
        setProgressDrawable(shapeDrawable);

        getProgressDrawable().setBounds(bounds);

        hueScaleDrawableCreated = true;
        invalidate();
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        super.onProgressChanged(seekBar, progress, fromUser);
        // mutate() gives this thumb its own drawable state, so the tint does not spread to other
        // users of the same resource. MULTIPLY scales the thumb's colours by the hue.
        getThumb().mutate().setColorFilter(ColorsUtils.colorFromHue(progress), PorterDuff.Mode.MULTIPLY);
    }

    public boolean isHueScaleDrawableCreated() {
        return hueScaleDrawableCreated;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (enabled) {
            // A new thumb drawable has no tint, so the tint is reapplied from the current
            // progress.
            setThumb(getResources().getDrawable(R.drawable.slider__on));
            getThumb().mutate().setColorFilter(ColorsUtils.colorFromHue(getProgress()), PorterDuff.Mode.MULTIPLY);
            makeHUEScaleDrawable();
        } else {
            Rect bounds = getProgressDrawable().getBounds();
            setProgressDrawable(getResources().getDrawable(R.drawable.led_dimming_disabled));
            setThumb(getResources().getDrawable(R.drawable.slider_off));
            getProgressDrawable().setBounds(bounds);
        }

        invalidate();
    }
}
