/*
 * Subclass that wires CompletePresetsView. Each constructor injects the PresetManager, and
 * onFinishInflate inflates the layout once, then fills presetContainer through onViewChanged. The
 * build methods call onFinishInflate right away, so presetContainer is set before init or
 * changeMode can be used.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.alvafen.R;
import com.alvafen.app.common.PresetManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CompletePresetsView_
    extends CompletePresetsView
    implements HasViews, OnViewChangedListener {

    /**
     * Keeps the layout from being inflated again when onFinishInflate runs a second time.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CompletePresetsView_(Context context) {
        super(context);
        init_();
    }

    public CompletePresetsView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public CompletePresetsView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static CompletePresetsView build(Context context) {
        CompletePresetsView_ instance = new CompletePresetsView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.complete_presets_view, this);
            // Calls back into onViewChanged, which looks up presetContainer in the inflated
            // layout.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier so the registration below attaches to it, then restores
        // the previous notifier to keep other registrations separate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        presetManager = PresetManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) (findViewById(id)));
    }

    public static CompletePresetsView build(Context context, AttributeSet attrs) {
        CompletePresetsView_ instance = new CompletePresetsView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static CompletePresetsView build(Context context, AttributeSet attrs, int defStyle) {
        CompletePresetsView_ instance = new CompletePresetsView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Until this runs, presetContainer is null and any method that walks the row would fail.
        presetContainer = ((LinearLayout) hasViews.internalFindViewById(R.id.presets_container));
    }
}
