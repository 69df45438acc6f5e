/*
 * Inflates the item layout into the row itself and binds the two TextViews through its own
 * notifier. The build methods construct the view and call onFinishInflate directly, so a view made
 * in code gets its children. The alreadyInflated_ flag means the layout is inflated only once,
 * even if the framework later calls onFinishInflate again.
 */
package com.alvafen.app.device.test;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class TestMessageItemView_
    extends TestMessageItemView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public TestMessageItemView_(Context context) {
        super(context);
        init_();
    }

    public TestMessageItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static TestMessageItemView build(Context context, AttributeSet attrs) {
        TestMessageItemView_ instance = new TestMessageItemView_(context, attrs);
        // Inflates at once so the TextView fields are set before the caller calls bind.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Passing this as the root attaches the layout's children directly to this
            // LinearLayout.
            inflate(getContext(), R.layout.item_test_message, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this view's notifier current just long enough to register the view as its
        // listener, then restores the previous one so other registrations are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    public static TestMessageItemView build(Context context) {
        TestMessageItemView_ instance = new TestMessageItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A layout missing either id leaves that field null, and bind would then fail when it sets
        // the text.
        this.messageText = ((TextView) hasViews.internalFindViewById(R.id.message_raw));
        this.deviceIdText = ((TextView) hasViews.internalFindViewById(R.id.device_id));
    }
}
