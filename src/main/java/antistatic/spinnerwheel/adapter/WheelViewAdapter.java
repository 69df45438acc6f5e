/*
 * Declares what a wheel view needs from its data: item views by index, a filler view, the item
 * count, and registration of data-change observers.
 */
package antistatic.spinnerwheel.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
	public View getEmptyItem(View convertView, ViewGroup parent);
	public View getItem(int index, View convertView, ViewGroup parent);
    public int getItemsCount();	
	public void registerDataSetObserver(DataSetObserver observer);
	public void unregisterDataSetObserver(DataSetObserver observer);
}
