/*
 * Subclass of FanControlsView that inflates layout_fan_controls into itself once, looks up each
 * child view by id, assigns the parent's fields and then calls initListeners. Each constructor
 * registers the view with its own notifier. onFinishInflate fires that notifier, which calls
 * onViewChanged. The build factories create and finish the view for use from code rather than from
 * XML.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class FanControlsView_
    extends FanControlsView
    implements HasViews, OnViewChangedListener
{

    /**
     * Prevents a second inflation when onFinishInflate runs both from build and from the
     * framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FanControlsView_(Context context) {
        super(context);
        init_();
    }

    public FanControlsView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * Inflates the layout only once and notifies the view listeners.
     */
    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext() , R.layout.layout_fan_controls , this);
            // Triggers onViewChanged on this view, which binds the fields.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier only while registering, so this view listens only to its
        // own notifier; the previous static notifier is then restored.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    /**
     * Calls onFinishInflate directly because a view made in code is not inflated from XML, and its
     * fields would otherwise stay null.
     */
    public static FanControlsView build(Context context) {
        FanControlsView_ s = (new FanControlsView_(context));
        s .onFinishInflate();
        return s;
    }

    public static FanControlsView build(Context context, AttributeSet attrs) {
        FanControlsView_ s = (new FanControlsView_(context, attrs));
        s .onFinishInflate();
        return s;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        fanModeToggleLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.fan_mode_toggle));
        modeDownButton = ((Button) hasViews.internalFindViewById(R.id.mode_down));
        modeUpButton = ((Button) hasViews.internalFindViewById(R.id.mode_up));
        fanDimLayout = ((LinearLayout) hasViews.internalFindViewById(R.id.fan_dim_layout));
        fanOffImage = ((ImageView) hasViews.internalFindViewById(R.id.fan_off_image));
        fanOnImage = ((ImageView) hasViews.internalFindViewById(R.id.fan_on_image));
        fanSpeedSeekbar = ((SeekBar) hasViews.internalFindViewById(R.id.fan_item_dim));
        // Must follow the assignments above, since initListeners dereferences these fields.
        initListeners();
    }

}
