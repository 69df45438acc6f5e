// Stand-in for the spinnerwheel widget's text adapter base (antistatic.spinnerwheel.adapter), which no
// registry serves. The first commit's NumericWheelAdapter extends it: each item is a view inflated
// from the item layout (or a plain TextView), showing getItemText(index) in the text view found by
// the item text id, with the chosen typeface and text colour.
package antistatic.spinnerwheel.adapter;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import antistatic.spinnerwheel.WheelScrollListener;

public abstract class AbstractWheelAdapter implements WheelViewAdapter {

    private static final int NO_RESOURCE = 0;
    private static final int DEFAULT_TEXT_SIZE_SP = 24;

    protected final Context context;

    /**
     * Nothing in this stub ever notifies these observers, unlike the library's adapter base, whose
     * notifyDataChangedEvent and notifyDataInvalidatedEvent call them, so a wheel does not rebuild
     * when the data changes.
     */
    private final DataSetObservable observable = new DataSetObservable();

    private int itemResource = NO_RESOURCE;
    private int itemTextResource = NO_RESOURCE;
    private Typeface textTypeface;
    private int textColor = Color.BLACK;
    private WheelScrollListener onScrollListener;

    protected AbstractWheelAdapter(Context context) {
        this.context = context;
    }

    /**
     * The text shown for the item at the index.
     */
    public abstract CharSequence getItemText(int index);

    public void setItemResource(int itemResource) {
        this.itemResource = itemResource;
    }

    public void setItemTextResource(int itemTextResource) {
        this.itemTextResource = itemTextResource;
    }

    public void setTextTypeface(Typeface textTypeface) {
        this.textTypeface = textTypeface;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setOnScrollListener(WheelScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    /**
     * Called by the wheel when the user has scrolled it to another item.
     */
    public void onScrollChanged() {
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged();
        }
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        View view = convertView != null ? convertView : createItemView(parent);
        TextView textView = findTextView(view);
        if (textView != null) {
            CharSequence text = getItemText(index);
            textView.setText(text != null ? text : "");
            textView.setTextColor(textColor);
            if (textTypeface != null) {
                textView.setTypeface(textTypeface);
            }
        }
        return view;
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : createItemView(parent);
        TextView textView = findTextView(view);
        if (textView != null) {
            textView.setText("");
        }
        return view;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    private View createItemView(ViewGroup parent) {
        if (itemResource != NO_RESOURCE) {
            return LayoutInflater.from(context).inflate(itemResource, parent, false);
        }
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(DEFAULT_TEXT_SIZE_SP);
        return textView;
    }

    private TextView findTextView(View view) {
        if (itemTextResource != NO_RESOURCE) {
            View found = view.findViewById(itemTextResource);
            if (found instanceof TextView) {
                return (TextView) found;
            }
        }
        return view instanceof TextView ? (TextView) view : null;
    }
}
