/*
 * Row view subclass that inflates its layout, binds its view fields and loads its two strings. The
 * constructors load the tap strings and register this view with its own notifier; inflating in
 * onFinishInflate then notifies it, and onViewChanged assigns the five view fields. The base
 * onFinishInflate runs last, so the checkable search sees the inflated children. The build
 * factories call onFinishInflate themselves for views created in code rather than from XML.
 */
package com.alvafen.app.device.add;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AddNewDeviceItemView_ extends AddNewDeviceItemView implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating twice, since both the framework and build can call onFinishInflate.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public AddNewDeviceItemView_(Context context) {
        super(context);
        init_();
    }

    public AddNewDeviceItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * Calling onFinishInflate here gives a view made in code the same inflation and binding as one
     * made from XML.
     */
    public static AddNewDeviceItemView build(Context context, AttributeSet attrs) {
        AddNewDeviceItemView_ instance = new AddNewDeviceItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.item_list_add_device, this);
            // Binding happens before the base onFinishInflate, so the fields exist when the
            // checkable children are collected.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The static notifier is swapped only during registration, so this view joins its own
        // notifier and the previous one is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        Resources resources_ = getContext().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Loaded in the constructor, so the tap strings are ready before any setChecked call.
        tapToStart = resources_.getString(R.string.tap_to_start);
        tapToAdd = resources_.getString(R.string.tap_to_add);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static AddNewDeviceItemView build(Context context) {
        AddNewDeviceItemView_ instance = new AddNewDeviceItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        itemName = ((TextView) hasViews.internalFindViewById(R.id.item_name));
        itemAction = ((TextView) hasViews.internalFindViewById(R.id.item_action));
        macAddress = ((TextView) hasViews.internalFindViewById(R.id.item_device_mac));
        checkItem = ((CheckedTextView) hasViews.internalFindViewById(R.id.item_selected));
        bgLayout = hasViews.internalFindViewById(R.id.bg_layout);
    }
}
