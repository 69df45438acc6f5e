/*
 * Subclass of DrawerItemView that inflates the drawer_row layout into itself and assigns the row's
 * child view fields. The build factories construct the view and call onFinishInflate directly.
 * That inflates the layout once and notifies onViewChanged to look up the children, so the
 * returned view is ready for bind.
 */
package com.alvafen.app.device;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DrawerItemView_ extends DrawerItemView implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Guards against inflating twice, since build calls onFinishInflate and the framework also
     * calls it when the view comes from XML.
     */
    private boolean alreadyInflated_ = false;

    public DrawerItemView_(Context context) {
        super(context);
        init_();
    }

    public DrawerItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static DrawerItemView build(Context context, AttributeSet attrs) {
        DrawerItemView_ instance = new DrawerItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.drawer_row, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Briefly makes this view's notifier current so the registration attaches this view to its
        // own notifier, then restores the previous one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static DrawerItemView build(Context context) {
        DrawerItemView_ instance = new DrawerItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        rowText = ((TextView) hasViews.internalFindViewById(R.id.rowText));
        rowIcon = ((ImageView) hasViews.internalFindViewById(R.id.rowIcon));
        topDivider = hasViews.internalFindViewById(R.id.top_divider);
        bottomDivider = hasViews.internalFindViewById(R.id.bottom_divider);
        switchOption = ((SwitchCompat) hasViews.internalFindViewById(R.id.check_option));
    }

}
