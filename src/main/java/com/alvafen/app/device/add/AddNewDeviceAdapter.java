/*
 * Supplies a list of hardware-describable items to a list view. Each row is an
 * AddNewDeviceItemView built from the root context or recycled, then bound to the item at its
 * position. setItems must run before the list asks for the count.
 */
package com.alvafen.app.device.add;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alvafen.domain.HardwareDescriptorable;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class AddNewDeviceAdapter extends BaseAdapter {

    @RootContext
    Context context;

    /**
     * Stored by reference, so changes to the caller's list show up at the next refresh.
     */
    List<HardwareDescriptorable> items;

    public void setItems(List<HardwareDescriptorable> items) {
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AddNewDeviceItemView rowView;

        // Builds a row only when none is offered for reuse. Recycled rows are cast back and
        // rebound, so bind has to fully reset a row.
        if (convertView == null) {
            rowView = AddNewDeviceItemView_.build(context);
        } else {
            rowView = (AddNewDeviceItemView) convertView;
        }

        rowView.bind(getItem(position));
        return rowView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public HardwareDescriptorable getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so ids are not stable if the list is reordered.
        return position;
    }
}
