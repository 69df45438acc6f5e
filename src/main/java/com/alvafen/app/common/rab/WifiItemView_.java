/*
 * Builds a WiFi list row whose layout is inflated once and whose SSID checked text view is then
 * bound. Both constructors register the row with its own notifier. The build factories construct
 * the row and call onFinishInflate themselves, so rows created in code still get their layout,
 * while rows inflated from XML reach onFinishInflate through the framework.
 */
package com.alvafen.app.common.rab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WifiItemView_ extends WifiItemView implements HasViews, OnViewChangedListener {

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public WifiItemView_(Context context) {
        super(context);
        init_();
    }

    public WifiItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static WifiItemView build(Context context, AttributeSet attrs) {
        WifiItemView_ instance = new WifiItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The flag stops a second inflation when build has already called this and the framework
        // calls it again.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.item_list_wifi, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this row's notifier current only for the registration, then restores the previous
        // one so other views are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static WifiItemView build(Context context) {
        WifiItemView_ instance = new WifiItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs after inflation; checkSSID stays null if the layout has no item_ssid view.
        checkSSID = ((CheckedTextView) hasViews.internalFindViewById(R.id.item_ssid));
    }
}
