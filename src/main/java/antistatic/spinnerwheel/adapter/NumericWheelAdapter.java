/*
 * Supplies wheel item text for an inclusive integer range, mapping each index to minValue plus
 * index and formatting it with the optional format string or as a plain decimal.
 */
package antistatic.spinnerwheel.adapter;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelAdapter {
	private int minValue;
	private int maxValue;
	private String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}
	
	@Override
	public CharSequence getItemText(int index) {
		// For min 5 and max 9 there are five items, index 2 gives 7, and any index outside 0..4
		// yields null.
		if (index >= 0 && index < getItemsCount()) {
			int value = minValue + index;
			return format != null ? String.format(format,value) : Integer.toString(value);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}
}
