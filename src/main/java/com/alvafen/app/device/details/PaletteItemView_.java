/*
 * Extends PaletteItemView by inflating item_palette into itself, looking up its three child views
 * and filling permissionsManager. The constructors only register for view notifications, so the
 * children appear when onFinishInflate inflates the layout. build calls onFinishInflate directly,
 * because a view created in code is not inflated from XML. onViewChanged then assigns numberText,
 * background and border, so bind works only after build returns.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PaletteItemView_
        extends PaletteItemView
        implements HasViews, OnViewChangedListener {

    /**
     * Stops the layout from being inflated twice when onFinishInflate is called both by build and
     * by the framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ =
            new OnViewChangedNotifier();

    public PaletteItemView_(Context context) {
        super(context);
        init_();
    }

    public PaletteItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static PaletteItemView build(Context context, AttributeSet attrs) {
        PaletteItemView_ instance = new PaletteItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.item_palette, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier while registering so the listener attaches to it, then
        // restores the previous notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        permissionsManager = PermissionsManager_.getInstance_(getContext());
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

    public static PaletteItemView build(Context context) {
        PaletteItemView_ instance = new PaletteItemView_(context);
        // Calls onFinishInflate itself so the returned view already has its children and its bound
        // fields.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        numberText = ((TextView) hasViews.internalFindViewById(R.id.item_number));
        background = hasViews.internalFindViewById(R.id.bg_layout);
        border = hasViews.internalFindViewById(R.id.bg_border);
    }

}
