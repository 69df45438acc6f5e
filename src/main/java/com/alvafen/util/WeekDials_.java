/*
 * The AndroidAnnotations subclass of WeekDials that inflates the week_dials layout into itself and
 * binds the annotated day fields. The constructor registers the instance as a view-changed
 * listener on its own notifier. onFinishInflate inflates once and fires that notifier, which calls
 * onViewChanged to look up each view by id. build creates the view and runs that inflation step
 * directly, for use outside XML.
 */
package com.alvafen.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class WeekDials_
    extends WeekDials
    implements HasViews, OnViewChangedListener
{

    /**
     * Keeps the layout's children from being added twice if onFinishInflate runs more than once.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public WeekDials_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static WeekDials build(Context context, AttributeSet attrs) {
        WeekDials_ instance = new WeekDials_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflating with this view as root attaches the layout's views as children of this
            // scroll view.
            inflate(getContext(), R.layout.week_dials, this);
            // This must come after inflation so that the lookups in onViewChanged find the new
            // views.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this instance's notifier only long enough to register, then restores the
        // previous one so that registrations elsewhere go to their own notifier.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public<T extends View> T internalFindViewById(int id) {
        // The cast is unchecked, so a view of the wrong type fails with ClassCastException at the
        // caller's assignment.
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // An id missing from the layout leaves its field null.
        circularDay1 = ((HoloCircularProgressBar) hasViews.internalFindViewById(R.id.circular_day1));
        circularDay2 = ((HoloCircularProgressBar) hasViews.internalFindViewById(R.id.circular_day2));
        circularDay3 = ((HoloCircularProgressBar) hasViews.internalFindViewById(R.id.circular_day3));
        circularDay4 = ((HoloCircularProgressBar) hasViews.internalFindViewById(R.id.circular_day4));
        circularDay5 = ((HoloCircularProgressBar) hasViews.internalFindViewById(R.id.circular_day5));
        circularDay6 = ((HoloCircularProgressBar) hasViews.internalFindViewById(R.id.circular_day6));
        circularDay7 = ((HoloCircularProgressBar) hasViews.internalFindViewById(R.id.circular_day7));
        textDay1 = ((TextView) hasViews.internalFindViewById(R.id.text_day1));
        textDay2 = ((TextView) hasViews.internalFindViewById(R.id.text_day2));
        textDay3 = ((TextView) hasViews.internalFindViewById(R.id.text_day3));
        textDay4 = ((TextView) hasViews.internalFindViewById(R.id.text_day4));
        textDay5 = ((TextView) hasViews.internalFindViewById(R.id.text_day5));
        textDay6 = ((TextView) hasViews.internalFindViewById(R.id.text_day6));
        textDay7 = ((TextView) hasViews.internalFindViewById(R.id.text_day7));
    }

}
