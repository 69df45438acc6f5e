/*
 * Feeds a list of SSID strings to a list view: getCount and getItem read the held list, and
 * getView fills one row per position.
 */
package com.alvafen.app.common.rab;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

/**
 * The Wi-Fi networks (SSIDs) that the internet bridge found, one row each.
 */
@EBean
public class WifiItemAdapter extends BaseAdapter {
    @RootContext
    Context context;
    /**
     * Starts empty, so the adapter reports zero rows before setItems is called.
     */
    List<String> items = new ArrayList<>();

    /**
     * Keeps the given list itself; callers call notifyDataSetChanged.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WifiItemView view;

        // Reuses a recycled row when one is given; any recycled view must be a WifiItemView, or
        // the cast fails.
        if (convertView == null) {
            view = WifiItemView_.build(context);
        } else {
            view = (WifiItemView) convertView;
        }

        view.bind(getItem(position));

        return view;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids follow list order and change when the list does.
        return position;
    }
}
