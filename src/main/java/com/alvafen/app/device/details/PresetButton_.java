/*
 * Extends PresetButton by inflating preset_button into itself and binding presetBtn,
 * preset1selected and deletePreset. Each constructor registers the view with its own notifier. The
 * build factories then call onFinishInflate, which inflates once and triggers onViewChanged to
 * assign the three fields. Until then the fields are null, so a view created with new must be
 * inflated before setColor or setPreset is called.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PresetButton_
        extends PresetButton
        implements HasViews, OnViewChangedListener {

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ =
            new OnViewChangedNotifier();

    public PresetButton_(Context context) {
        super(context);
        init_();
    }

    public PresetButton_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public PresetButton_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static PresetButton build(Context context, AttributeSet attrs, int defStyle) {
        PresetButton_ instance = new PresetButton_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // alreadyInflated_ stops the layout from being added twice if the framework also calls
        // onFinishInflate.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.preset_button, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // The notifier is swapped in only for the registration and then the caller's notifier is
        // restored; no beans are filled here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
            "unchecked",
            "TypeParameterUnusedInFormals"
    })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T)findViewById(id);
    }

    public static PresetButton build(Context context) {
        PresetButton_ instance = new PresetButton_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static PresetButton build(Context context, AttributeSet attrs) {
        PresetButton_ instance = new PresetButton_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A cast throws ClassCastException if a layout id maps to a different view type.
        presetBtn = ((Button) hasViews.internalFindViewById(R.id.preset_button));
        preset1selected = ((ImageView) hasViews.internalFindViewById(R.id.preset_selected));
        deletePreset = ((ImageView) hasViews.internalFindViewById(R.id.delete_preset));
    }

}
