/*
 * List adapter that shows DrawerItem entries in the navigation drawer, reusing DrawerItemView rows
 * and reporting each row's enabled state from its item.
 */
package com.alvafen.app.device;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class DrawerAdapter extends BaseAdapter {

    @RootContext
    Context context;

    /**
     * Backing list in display order; neither addItem nor clear notifies observers, so the ListView
     * refreshes only when notifyDataSetChanged is called.
     */
    List<DrawerItem> items = Lists.newArrayList();

    public void addItem(DrawerItem item) {
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public DrawerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not stay stable when the list changes.
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isItemEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DrawerItemView drawerItem;
        if (convertView == null) {
            drawerItem = DrawerItemView_.build(context);
        } else {
            // Recycled views come from this adapter's own rows, so the cast holds; bind then
            // resets every visual property for the new item.
            drawerItem = (DrawerItemView) convertView;
        }
        drawerItem.bind(getItem(position));
        return drawerItem;
    }

    public void clear() {
        items.clear();
    }

}
