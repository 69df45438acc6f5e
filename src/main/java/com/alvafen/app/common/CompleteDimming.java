package com.alvafen.app.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.device.details.OnChangeValueListener;
import com.alvafen.event.EventManager;
import com.alvafen.util.ColorsUtils;
import com.alvafen.util.CustomSeekBar;

/**
 * A generic custom control which partially replicates the behaviour of a {@link android.widget.SeekBar}.
 * It is somehow composed by a {@link CustomSeekBar} and {@link EditText} which interchange values through events. 
 */
public class CompleteDimming extends RelativeLayout implements SeekBar.OnSeekBarChangeListener{

	/**
	 * A seek bar paired with an editable value field. Each updates the other, and the label and
	 * colour follow the mode.
	 */
	private EventManager eventManager = new EventManager();
	private CustomSeekBar customDimming;
	private EditText value;
	private TextView valueSimbol;
	private CustomSeekBar.DIM_MODE mode;
	private LinearLayout valueConfigContainer;
	private SeekBar.OnSeekBarChangeListener eventListener;
	private int maxValue;
	
	/**
	 * Temperatures need 4 digits; dim, saturation and RGB values (up to 255) fit in 3.
	 */
	private static final int CCT_LENGTH = 4;
	private static final int NORMAL_LENGTH = 3;
	
	public CompleteDimming(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	    initAttributes(context, attrs);
		init(context);
	}
	
	public CompleteDimming(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
		init(context);
	}

	public CompleteDimming(Context context) {
		super(context);
		init(context);
	}
	
	public void setDimSaturationControl(CustomSeekBar customDimming){
		this.customDimming.setDimSaturationControl(customDimming);
	}
	
	public void setRGBControl(CustomSeekBar customRGB){
		this.customDimming.setRGBControl(customRGB);
	}
	
	public void setWhitesControl(CustomSeekBar customWhites){
		this.customDimming.setWhitesControl(customWhites);
	}
	
	private void initAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompleteDimming, 0, 0);
		try {
			// Reads attribute index 1 as the mode. Any failure is swallowed and leaves mode null,
			// as does the Context-only constructor, until setMode is called.
			mode = CustomSeekBar.DIM_MODE.fromDescription(a.getString(1));
        } catch (Exception e) {
        } finally {
        	a.recycle();
        	
        }
	}

	/**
	 * Method in charge of initializing the properties of this component.
	 * @param mode It defines which type of label has to be shown.
	 * @param maxValue It limits the maximum value admitted for this component.
	 * @param changeValueListener Currently ignored.
	 */
	public void setMode(CustomSeekBar.DIM_MODE mode, int maxValue, OnChangeValueListener changeValueListener){
		// maxValue is set before initComponent. initComponent then overrides the seek bar max with
		// 100 or 255 for dim, RGB and saturation modes, and updateValues sets it back to maxValue.
		this.mode = mode;
		this.maxValue = maxValue;
		customDimming.setMax(maxValue);
		initComponent();
	}
	
	/**
	 * Method in charge of initializing the UI view.
	 * @param context Context used to inflate the layout.
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.complete_dimming_component, this, true);
		value = (EditText)view.findViewById(R.id.value);
		valueSimbol = (TextView)view.findViewById(R.id.value_simbol);
		customDimming = (CustomSeekBar)view.findViewById(R.id.custom_item_dimming);
		valueConfigContainer = (LinearLayout)view.findViewById(R.id.value_config);
		
		((GradientDrawable) valueConfigContainer.getBackground().getCurrent()).setColor(getResources().getColor(R.color.grey_7));
		customDimming.setOnSeekBarChangeListener(this);
		// maxValue is still 0 at this point; setMode supplies the real limit.
		customDimming.setMax(maxValue);
		
		value.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Losing focus and pressing Done both commit the typed value.
				if(!hasFocus)
					updateValues();
			}
		});
		
		value.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	updateValues();
		        }
		        // Returning false lets the default Done handling, such as closing the keyboard,
		        // still run.
		        return false;
		    }
		});
		
		initComponent();
	}

	/**
	 * Method in charge of updating the values print in the EditText component.
	 * It should be called when EditText component lose focus.
	 * <b>Note:</b>The maximum value admited by the EditText component is limited by the maximum value previously defined.
	 * @see {@link CompleteDimming#setMode(CustomSeekBar.DIM_MODE, int, OnChangeValueListener)}
	 */
	private void updateValues(){
		if(!value.getText().toString().equals("")){
			// Restores maxValue if initComponent replaced the seek bar max.
			if(maxValue != customDimming.getMax())
				customDimming.setMax(maxValue);
			switch (mode) {
				case MODE_WHITE:
					// White mode shows a percentage of the seek bar max, so it is scaled back to progress.
					customDimming.setProgress(Integer.parseInt(value.getText().toString()) * customDimming.getMax() / 100);
					value.setText(String.valueOf(convertToPercentage(customDimming.getProgress())));
					return;
				case MODE_CCT:
					// Typed temperatures are absolute while progress is an offset from the minimum
					// white value. With a minimum of 2700, typing 3000 gives progress 300. Values
					// above maxValue set progress to maxValue without the offset.
					customDimming.setProgress(Integer.parseInt(value.getText().toString()) <= maxValue ? Integer.parseInt(value.getText().toString()) - customDimming.getMinWhiteValue() : maxValue);
					break;
				case MODE_DIM:
				case MODE_RGB:
					customDimming.setProgress(Integer.parseInt(value.getText().toString()) <= maxValue ? Integer.parseInt(value.getText().toString()) : maxValue);
					break;
				// Saturation mode ignores the typed value, and the field is reset to the current
				// progress.
				default:break;
			}
			value.setText(String.valueOf(customDimming.getProgress()));
		}else{
			// An empty field is refilled with the current progress.
			value.setText(String.valueOf(customDimming.getProgress()));
		}
	}
	
	/**
	 * Method in charge of changing the color of the current component only passing a hue value.
	 * When this method is called the maximun limit for this seekBar should be taked in mind.
	 * @see {@link CompleteDimming#setMode(CustomSeekBar.DIM_MODE, int, OnChangeValueListener)}
	 * @param rgb The hue of the desired color to be setted for this CompleteDimming component.
	 */
	public void setValueColor(int rgb){
		   ((GradientDrawable) valueConfigContainer.getBackground().getCurrent()).setColor(ColorsUtils.colorFromHue(rgb));
		   // Keeps this component registered as the seek bar's listener after the recolour.
		   customDimming.setOnSeekBarChangeListener(this);
	}

	/**
	 * Method in charge of changing the color of the current component only passing a color temperature.
	 * When this method is called the maximun limit for this seekBar should be taked in mind.
	 * @see {@link CompleteDimming#setMode(CustomSeekBar.DIM_MODE, int, OnChangeValueListener)}
	 * @param cct The desired color temperature to be setted for this CompleteDimming component.
	 */
	public void setValueWhite(int cct){
		((GradientDrawable) valueConfigContainer.getBackground().getCurrent()).setColor(Color.parseColor(CustomSeekBar.getColorWhite(cct)));
		customDimming.setOnSeekBarChangeListener(this);
	}
	
	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener eventListener) {
		this.eventListener = eventListener;
	}

	private void initComponent() {
		if(mode != null){
			customDimming.setMode(mode);
			// Keeps the cursor after the last digit.
			value.setSelection(value.length());
			switch (mode) {
				case MODE_WHITE:
					customDimming.setTemperatureBounds(2700, 5600);
					value.setFilters(new InputFilter[] {new InputFilter.LengthFilter(CCT_LENGTH)});
					break;
				case MODE_CCT:
					customDimming.setTemperatureBounds(2700, 5600);
					value.setFilters(new InputFilter[] {new InputFilter.LengthFilter(CCT_LENGTH)});
					break;
				case MODE_DIM:
					customDimming.setMax(100);
					value.setFilters(new InputFilter[] {new InputFilter.LengthFilter(NORMAL_LENGTH)});
					break;
					
				case MODE_RGB:
					customDimming.setMax(255);
					value.setFilters(new InputFilter[] {new InputFilter.LengthFilter(NORMAL_LENGTH)});
					break;
				case MODE_SAT_VALUE:
					customDimming.setMax(100);
					value.setFilters(new InputFilter[] {new InputFilter.LengthFilter(NORMAL_LENGTH)});
					break;
				default:break;
			}
			// The seek bar starts disabled; setEnabled(true) enables it together with the value
			// field.
			customDimming.setEnabled(false);
			customDimming.invalidate();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		if(mode!= null){
			switch (mode) {
				case MODE_WHITE:
					// White mode shows progress as a percentage of the seek bar max.
					value.setText(convertToPercentage(progress)+"");
					valueSimbol.setText("%");
					break;
				case MODE_CCT:
					// The CCT label adds the minimum white value back to the offset progress and
					// recolours the box to match.
					value.setText(customDimming.getMinWhiteValue() + progress+"");
					valueSimbol.setText("k");
					setValueWhite(customDimming.getMinWhiteValue() + progress);
					break;
				case MODE_DIM:
					value.setText(String.valueOf(progress));
					valueSimbol.setText("%");
					break;
					
				case MODE_RGB:
					value.setText(progress+"");
					// RGB progress is shown as a hue in degrees and recolours the box.
					valueSimbol.setText("˚");
					setValueColor(progress);
					break;
				case MODE_SAT_VALUE:
					value.setText(convertToPercentage(progress)+"");
					valueSimbol.setText("%");
					break;
				default:break;
			}
			// Forwarded only when a mode is set.
			if(eventListener != null)
				eventListener.onProgressChanged(seekBar, progress, fromUser);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if(eventListener != null)
			eventListener.onStartTrackingTouch(seekBar);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(eventListener != null)
			eventListener.onStopTrackingTouch(seekBar);
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		customDimming.setEnabled(enabled);
		value.setEnabled(enabled);
		value.setSelection(value.length());
	}

	/**
	 * Convert progress value to percent.
	 * @param value Number for convert.
	 * @return Value from percent in (0-100)
	 */
	private int convertToPercentage(int value) {
		// Integer division truncates: with max 255, a value of 128 gives 12800 / 255 = 50.
		return (value * 100) / customDimming.getMax();
	}
	
	public CustomSeekBar getSeekbar() {
		return customDimming;
	}
	
	public int getTemperatureValue() {
		return customDimming.getTemperatureValue();
	}
	
	public int getMinWhiteValue() {
		return customDimming.getMinWhiteValue();
	}
	
	/**
	 * Returns the seek bar's current max, which the mode may have changed from maxValue.
	 */
	public int getMaxWhiteValue(){
		return customDimming.getMax();
	}
}
