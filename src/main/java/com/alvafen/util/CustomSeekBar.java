/*
 * A SeekBar that switches between several lighting modes and turns user drags into color events
 * posted through an EventManager. Each mode sets the bar's range and its thumb and track
 * drawables. The bar registers itself as the platform listener and keeps any listener set from
 * outside as a wrapped one, forwarding each callback to it before doing its own work. Hue,
 * saturation and white-temperature bars can be linked through the three setters, so a drag on one
 * posts its own color and also a blend read from the other bars' current values. getColorWhite
 * turns a temperature reading into the #rrggbb string used for every white.
 */
package com.alvafen.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;

import com.alvafen.R;
import com.alvafen.bus.OnChangeSeekbarEvent;
import com.alvafen.event.EventManager;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.Arrays;

public class CustomSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {


    private CompleteDimmingInterface owner;
    public interface CompleteDimmingInterface {
        public boolean isColorSelected();
    }

	EventManager eventManager = new EventManager();

	/**
	 * Listener passed to setOnSeekBarChangeListener. The platform listener slot holds this bar
	 * itself.
	 */
	protected OnSeekBarChangeListener wrappedSeekbarChangeListener;

	private boolean hueScaleDrawableCreated;
	/**
	 * Linked bars read by onProgressChanged to build the blended color. Each may stay null if
	 * never set.
	 */
	private CustomSeekBar dimSaturationControl;
	private CustomSeekBar dimRGBControl;
	private CustomSeekBar dimCCTControl;
	/**
	 * Offset between progress and the temperature reading, used by getTemperatureValue and
	 * setTemperatureValue.
	 */
	private int minWhiteValue;
	private int maxWhiteValue;
	/**
	 * Last color picked in CCT or RGB mode or by the setXToComponent methods, returned by
	 * getSelectedColor.
	 */
	private int selectedColor;

    public enum DIM_MODE {
        MODE_WHITE("white"),
        MODE_RGB("rgb"),
        MODE_CCT("cct"),
        MODE_DIM("dim"),
        MODE_R_VALUE("r"),
        MODE_G_VALUE("g"),
        MODE_B_VALUE("b"),
        MODE_SAT_VALUE("sat");

        String description;

        DIM_MODE(String description) {
            this.description = description;
        }

        /**
         * Matches descriptions case-insensitively, so "RGB" and "rgb" both give MODE_RGB, and
         * returns null when no mode matches.
         */
        public static DIM_MODE fromDescription(final String description)  {
            return FluentIterable.from(Arrays.asList(values())).firstMatch(new Predicate<DIM_MODE>() {
                @Override
                public boolean apply(DIM_MODE dim_mode) {
                    return dim_mode.description.equalsIgnoreCase(description);
                }
            }).orNull();
        }
    }


	/**
	 * Default mode. Its drawables are applied only once setMode or setEnabled runs.
	 */
	private DIM_MODE mode = DIM_MODE.MODE_DIM;

	public CustomSeekBar(Context context) {
		this(context,  null);

	}
	public CustomSeekBar(Context context,  AttributeSet attrs) {
		this(context,  attrs,  0);

	}
	public CustomSeekBar(Context context,  AttributeSet attrs,  int defStyle) {
		super(context, attrs, defStyle);
		// Calls the base setter directly because the override below only stores the listener. This
		// keeps the bar receiving its own callbacks.
		super.setOnSeekBarChangeListener(this);
	}

	public void setDimSaturationControl(CustomSeekBar dimSatControlOfH){
		dimSaturationControl = dimSatControlOfH;
	}

	public void setRGBControl(CustomSeekBar dimHControlOfS){
		this.dimRGBControl = dimHControlOfS;
	}

	public void setWhitesControl(CustomSeekBar dimWhitesControlOfT){
		this.dimCCTControl = dimWhitesControlOfT;
	}

    /**
     * Progress is offset by minWhiteValue. With bounds 2700 to 6500 the max is 3800, and progress
     * 1000 reads as 3700.
     */
    public int getTemperatureValue()
    {
        return getProgress() + minWhiteValue;
    }

    /**
     * Inverse of getTemperatureValue. A value below the minimum gives negative progress, which the
     * base bar clamps to 0.
     */
    public void setTemperatureValue(int temperatureLight) {
        setProgress(temperatureLight - minWhiteValue);
    }
	/**
	 * When enabled, each mode sets its thumb and swaps the track drawable, copying the old
	 * drawable's bounds onto the new one so it draws at the same size without waiting for a new
	 * layout. RGB builds the hue gradient instead. Disabling uses the disabled track in every mode
	 * and leaves the thumb as it was.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		if (enabled) {
			switch (mode) {
                case MODE_RGB:
                    setThumb(getResources().getDrawable(R.drawable.hue));
                    makeHUEScaleDrawable();
                    invalidate();
                break;

                case MODE_CCT:
                    setThumb(getResources().getDrawable(R.drawable.cct));
                    Rect cctBounds = getProgressDrawable().getBounds();
                    setProgressDrawable(getResources().getDrawable(R.drawable.temp_dimming));
                    getProgressDrawable().setBounds(cctBounds);
                break;
                case MODE_DIM:
                    setThumb(getResources().getDrawable(R.drawable.dim));
                    Rect bounds = getProgressDrawable().getBounds();
                    setProgressDrawable(getResources().getDrawable(R.drawable.led_dimming_selector));
                    getProgressDrawable().setBounds(bounds);
                break;
                case MODE_WHITE:
                    setThumb(getResources().getDrawable(R.drawable.w));
                    Rect wBounds = getProgressDrawable().getBounds();
                    setProgressDrawable(getResources().getDrawable(R.drawable.led_dimming_selector));
                    getProgressDrawable().setBounds(wBounds);
                break;
                case MODE_R_VALUE:
                    setThumb(getResources().getDrawable(R.drawable.r));
                    Rect rBounds = getProgressDrawable().getBounds();
                    setProgressDrawable(getResources().getDrawable(R.drawable.temp_dimming));
                    getProgressDrawable().setBounds(rBounds);
                break;
                case MODE_G_VALUE:
                    setThumb(getResources().getDrawable(R.drawable.g));
                    Rect gBounds = getProgressDrawable().getBounds();
                    setProgressDrawable(getResources().getDrawable(R.drawable.temp_dimming));
                    getProgressDrawable().setBounds(gBounds);
                break;
                case MODE_B_VALUE:
                    setThumb(getResources().getDrawable(R.drawable.b));
                    Rect bBounds = getProgressDrawable().getBounds();
                    setProgressDrawable(getResources().getDrawable(R.drawable.temp_dimming));
                    getProgressDrawable().setBounds(bBounds);
                break;
                case MODE_SAT_VALUE:
                    setThumb(getResources().getDrawable(R.drawable.sat));
                    Rect satBounds = getProgressDrawable().getBounds();
                    setProgressDrawable(getResources().getDrawable(R.drawable.temp_dimming));
                    getProgressDrawable().setBounds(satBounds);
                break;
                default:
                break;
			}
		} else {
			Rect bounds = getProgressDrawable().getBounds();
			setProgressDrawable(getResources().getDrawable(R.drawable.led_dimming_disabled));
			getProgressDrawable().setBounds(bounds);
		}
	}

    public int getMinWhiteValue() {
        return minWhiteValue;
    }

    /**
     * Sets the range so progress 0 maps to the minimum and max maps to the maximum. A later
     * setMode(MODE_CCT) resets max to 5700, so the order of calls decides which range applies.
     */
    public void setTemperatureBounds(int minimumWhiteValue, int maximumWhiteValue) {
        this.minWhiteValue = minimumWhiteValue;
        this.maxWhiteValue = maximumWhiteValue;
        setMax(maxWhiteValue - minWhiteValue);
    }

    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
    }

	/**
	 * Builds a track that paints 360 hue colors, spaced evenly across the bar's current width,
	 * with corners rounded by 4 dp. The width is read at call time, so a call made before layout,
	 * when the width is 0, gives a gradient spanning no width.
	 */
	public void makeHUEScaleDrawable(){
		Rect bounds = getProgressDrawable().getBounds();

		int[] colors = new int[360];
		for (int i = 0; i < 360; i++){
			int color = ColorsUtils.colorFromHue(i);
			colors[i] = color;
		}

		Shader shader = new LinearGradient(0, 0, getWidth(), 0, colors, null, Shader.TileMode.CLAMP);
		ShapeDrawable shape = new ShapeDrawable(new RectShape());
		shape.getPaint().setShader(shader);
		shape.getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        float px =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
		CornerPathEffect corEffect = new CornerPathEffect(px);
		shape.getPaint().setPathEffect(corEffect);

		setProgressDrawable(shape);
		getProgressDrawable().setBounds(bounds);

		hueScaleDrawableCreated = true;
		invalidate();
	}

	/**
	 * Stores the listener instead of registering it, and the bar forwards all three callbacks to
	 * it.
	 */
	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		wrappedSeekbarChangeListener = listener;

	}



	/**
	 * The wrapped listener hears every change, including changes made from code. Color events are
	 * posted only for changes made by the user.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (wrappedSeekbarChangeListener != null) {
			wrappedSeekbarChangeListener.onProgressChanged(seekBar, progress, fromUser);
		}

		if (fromUser) {

			switch (mode) {

			case MODE_CCT:
                // Posts the plain white for this temperature. When hue and saturation bars are
                // linked, it then posts a second event that blends that white toward the hue by
                // saturation/100, so listeners get two events per drag step. For example,
                // saturation 25 gives 75% white and 25% hue.
                selectedColor = Color.parseColor(getColorWhite(getTemperatureValue()));
				eventManager.post(new OnChangeSeekbarEvent(Color.parseColor(getColorWhite(getTemperatureValue()))));

                    // Gestion de l'effet pastels
                    if (dimRGBControl != null && dimSaturationControl != null) {
                        eventManager.post(new OnChangeSeekbarEvent(ColorUtils.blendARGB(
                                Color.parseColor(getColorWhite(getTemperatureValue())),
                                ColorsUtils.colorFromHue(dimRGBControl.getProgress()),
                                dimSaturationControl.getProgress() / 100.0f)));
                    }
				break;

			case MODE_RGB:
                // Reads progress as a hue in degrees, 0 to 359 after setMode. The blend uses the
                // white for the linked CCT bar's temperature reading.
                selectedColor = ColorsUtils.colorFromHue(progress);
				eventManager.post(new OnChangeSeekbarEvent(ColorsUtils.colorFromHue(progress)));

                // Gestion de l'effet pastels
                if (dimSaturationControl != null && dimCCTControl != null) {
                    eventManager.post(new OnChangeSeekbarEvent(ColorUtils.blendARGB(Color.parseColor(getColorWhite(dimCCTControl.getTemperatureValue())),
                            ColorsUtils.colorFromHue(progress), dimSaturationControl.getProgress() / 100.0f)));
                }

				break;

			// Turns saturation progress 0 to 100 into a blend ratio of 0.0 to 1.0 between the CCT
			// bar's white and the RGB bar's hue. Both linked bars are read here.
			case MODE_SAT_VALUE:
                // Gestion de l'effet pastels
                eventManager.post(new OnChangeSeekbarEvent(ColorUtils.blendARGB(Color.parseColor(getColorWhite(dimCCTControl.getTemperatureValue())),
                        ColorsUtils.colorFromHue(dimRGBControl.getProgress()), progress / 100.0f)));
                break;

			default:
				break;
			}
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
		if (wrappedSeekbarChangeListener != null){
			wrappedSeekbarChangeListener.onStopTrackingTouch(seekBar);
		}
	}

	/**
	 * Each listed mode sets its own max, and the other modes keep the current one.
	 * setEnabled(true) then applies the mode's thumb and track, which also enables the bar.
	 */
	public void setMode(DIM_MODE mode){
		this.mode = mode;

		switch (this.mode) {
		case MODE_CCT:
			setMax(5700);
			break;

		case MODE_DIM:
			setMax(100);
			break;

		case MODE_RGB:
			// The range 0 to 359 matches the hue degrees passed to colorFromHue.
			setMax(359);
			hueScaleDrawableCreated = false;
			break;

		case MODE_SAT_VALUE:
			setMax(100);
			break;

		default:
			break;
		}


		setEnabled(true);
	}

	/**
	 * getCurrent on the view's background must return a GradientDrawable, otherwise the cast
	 * throws ClassCastException. The hue color is stored as the selected color and returned.
	 */
	public int setColorToComponent(View viewToColor, int hue){
		GradientDrawable bgSH = (GradientDrawable) viewToColor.getBackground().getCurrent();

        int pastColor = ColorsUtils.colorFromHue(hue);
        selectedColor = pastColor;
		bgSH.setColor(pastColor);

        return pastColor;
    }

    /**
     * Works like setColorToComponent but fills with the white for this bar's temperature reading.
     */
    public void setWhiteToComponent(View viewToWhite){
        GradientDrawable bgSH = (GradientDrawable) viewToWhite.getBackground().getCurrent();
        int pastColor = Color.parseColor(getColorWhite(getTemperatureValue()));
        selectedColor = pastColor;
        bgSH.setColor(pastColor);
    }

    public int getSelectedColor(){
        return selectedColor;
    }

    /**
     * Adds 1700 and divides by 100 using integer division, so non-negative readings within the
     * same block of 100 give the same color. Each channel then comes from a log or power curve, is
     * clamped to 0..255 and is truncated to an int. Example: temperature 0 gives temp 17, so red
     * is 255, green is 99.47·ln 17 − 161.12 ≈ 120, and blue is 0 because temp is at most 19,
     * giving "#ff7800".
     */
    public static String getColorWhite(int temperature) {
        long temp = (temperature + 1700) / 100;
        double red;
        double green;
        double blue;

        //Calculate red
        if (temp <= 66)
            red = 255;
        else {
            // Above 66, red falls along a power curve of temp minus 60.
            red = temp - 60;
            red = 329.698727446 * Math.pow(red, -0.1332047592);
            if (red < 0)
                red = 0;
            if (red > 255)
                red = 255;


        }


        //Calculate green
        if (temp <= 66) {
            // At 66 and below, green rises with the natural log of temp.
            green = temp;
            green = 99.4708025861 * Math.log(green) - 161.1195681661;
            if (green < 0)
                green = 0;
            if (green > 255)
                green = 255;
        } else {
            green = temp - 60;
            green = 288.1221695283 * Math.pow(green, -0.0755148492);
            if (green < 0)
                green = 0;
            if (green > 255)
                green = 255;
        }

        //calculate blue
        if (temp >= 66)
            blue = 255;
        else if (temp <= 19)
            blue = 0;
        else {
            // Between 20 and 65, blue rises with the log of temp minus 10.
            blue = temp - 10;
            blue = 138.5177312231 * Math.log(blue) - 305.0447927307;
            if (blue < 0)
                blue = 0;
            if (blue > 255)
                blue = 255;
        }
        // %02x writes each channel as two lowercase hex digits.
        return String.format("#%02x%02x%02x", ((int) red), ((int) green), ((int) blue));
    }

    public void setOwner(CompleteDimmingInterface owner) {
        this.owner = owner;
    }
}
