/*
 * Subclass that inflates the layout and binds the three views. Each build variant constructs the
 * view and calls onFinishInflate itself; a view inflated from XML gets that call from the
 * framework. init_ registers this view as its own view-changed listener. onFinishInflate inflates
 * once and notifies, and onViewChanged then looks up the views and wires the dismiss click.
 */
package com.alvafen.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class UserMessage_ extends UserMessage implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Keeps the layout from being inflated a second time if onFinishInflate runs more than once.
     */
    private boolean alreadyInflated_ = false;

    public UserMessage_(Context context) {
        super(context);
        init_();
    }

    public UserMessage_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public UserMessage_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    public static UserMessage build(Context context) {
        UserMessage_ instance = new UserMessage_(context);
        // A view built in code gets no framework onFinishInflate, so it is called here to inflate
        // and bind.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.user_message_layout, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier just long enough to register itself, then restores the
        // previous one, so the registration lands on onViewChangedNotifier_ only.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({
            "unchecked",
            "TypeParameterUnusedInFormals"
    })
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: asking for the wrong view type for an id fails with ClassCastException
        // in the caller.
        return (T) findViewById(id);
    }

    public static UserMessage build(Context context, AttributeSet attrs) {
        UserMessage_ instance = new UserMessage_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static UserMessage build(Context context, AttributeSet attrs, int defStyle) {
        UserMessage_ instance = new UserMessage_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A lookup yields null when the layout has no such id; only dismissButton is null-checked
        // because it alone receives a listener.
        messageView = ((TextView) hasViews.internalFindViewById(R.id.messageView));
        dismissButton = ((TextView) hasViews.internalFindViewById(R.id.dismissButton));
        messageImage = ((ImageView) hasViews.internalFindViewById(R.id.messageImage));
        if (dismissButton != null) {
            dismissButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    UserMessage_.this.dismiss();
                }
            });
        }
    }

}
