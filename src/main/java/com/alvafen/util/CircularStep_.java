/*
 * Subclass of CircularStep that inflates the circular_step layout into itself and fills the
 * parent's text, image and progress fields once the layout is in place. The constructor registers
 * this instance with its own notifier. onFinishInflate inflates once and fires that notifier,
 * which calls onViewChanged to look up each view by id. build serves code that creates the view
 * directly and calls onFinishInflate itself.
 */
package com.alvafen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.component.RoundedImageView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CircularStep_
        extends CircularStep
        implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Keeps the layout from being inflated twice if onFinishInflate is called both by build and by
     * the framework.
     */
    private boolean alreadyInflated_ = false;

    public CircularStep_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static CircularStep build(Context context, AttributeSet attrs) {
        CircularStep_ instance = new CircularStep_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.circular_step, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier just long enough to register, then restores whichever
        // notifier was current, so the listener lands only on this view's notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // The cast is unchecked here, so a view of the wrong type surfaces as a ClassCastException
        // at the caller's cast.
        return ((T) findViewById(id));
    }

    @SuppressWarnings("UnnecessaryLocalVariable")
    @Override
    public void onViewChanged(HasViews hasViews) {
        RoundedImageView imageCasted;
        imageCasted = ((RoundedImageView) hasViews.internalFindViewById(R.id.image));
        CircularStep temp = this  ;
        temp.image = imageCasted;
        TextView textCasted;
        textCasted = ((TextView) hasViews.internalFindViewById(R.id.text));
        temp = this  ;
        temp.text = textCasted;
        HoloCircularProgressBar progressCasted;
        progressCasted = ((HoloCircularProgressBar) hasViews.internalFindViewById(R.id.progress));
        temp = this  ;
        temp.progress = progressCasted;
    }
}
