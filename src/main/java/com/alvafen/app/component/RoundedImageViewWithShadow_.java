/*
 * Completes the annotated layout. Each constructor registers this object as a listener on its own
 * notifier. The first onFinishInflate inflates rounded_shadow_image into this view and then
 * notifies that notifier, which binds roundedImageView from the inflated child. The static build
 * methods create the view and call onFinishInflate directly for views built in code, while XML
 * inflation calls it on its own.
 */
package com.alvafen.app.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class RoundedImageViewWithShadow_ extends RoundedImageViewWithShadow implements HasViews, OnViewChangedListener {
    /**
     * This guard keeps a repeated onFinishInflate call from inflating the layout a second time and
     * adding duplicate children.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public RoundedImageViewWithShadow_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public RoundedImageViewWithShadow_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public RoundedImageViewWithShadow_(Context context) {
        super(context);
        init_();
    }

    public static RoundedImageViewWithShadow build(Context context, AttributeSet attrs, int defStyle) {
        RoundedImageViewWithShadow_ instance_ = new RoundedImageViewWithShadow_(context, attrs, defStyle);
        // No inflater calls onFinishInflate for a view built in code, so build calls it to inflate
        // the children and bind the field.
        instance_.onFinishInflate();
        return instance_;
    }

    public static RoundedImageViewWithShadow build(Context context, AttributeSet attrs) {
        RoundedImageViewWithShadow_ instance_ = new RoundedImageViewWithShadow_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    public static RoundedImageViewWithShadow build(Context context) {
        RoundedImageViewWithShadow_ instance_ = new RoundedImageViewWithShadow_(context);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onFinishInflate() {
        if (!this.alreadyInflated_) {
            this.alreadyInflated_ = true;
            inflate(getContext(), R.layout.rounded_shadow_image, this);
            // Notifying after inflate ensures the child exists when onViewChanged looks it up.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This swaps in this view's notifier, registers the listener on it, then puts the previous
        // notifier back, so the registration lands only on this instance.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a caller expecting the wrong view type fails with
        // ClassCastException where the result is assigned.
        return ((T) (findViewById(id)));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // If the inflated layout has no view with this id, the field stays null.
        roundedImageView = ((RoundedImageView) hasViews.internalFindViewById(R.id.item_thumbnail));
    }
}
