/*
 * Subclass of PhoneCodeItemView that inflates the row layout into itself and binds the child views
 * to the parent's fields. It can be built from code through build, or created by a layout
 * inflater; both paths go through onFinishInflate, which inflates only once and then notifies
 * onViewChanged.
 */
package com.alvafen.app.validation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class PhoneCodeItemView_
    extends PhoneCodeItemView
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating the layout twice when onFinishInflate is called both by build and
     * by the framework.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public PhoneCodeItemView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * A view created in code never gets onFinishInflate from the framework, so it is called here
     * to inflate and bind the children before the row is returned.
     */
    public static PhoneCodeItemView build(Context context, AttributeSet attrs) {
        PhoneCodeItemView_ instance = new PhoneCodeItemView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // The first call inflates the layout into this view and binds the fields through
        // onViewChanged; later calls only reach the base.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.phone_code_item, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This view's notifier is made current while the listener registers, and the previous one
        // is restored afterwards, so registration goes to this instance.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches this view's own children, which exist only after onFinishInflate has inflated
        // the layout.
        return ((T) findViewById(id));
    }

    public PhoneCodeItemView_(Context context) {
        super(context);
        init_();
    }

    public static PhoneCodeItemView build(Context context) {
        PhoneCodeItemView_ instance = new PhoneCodeItemView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        groupName = ((TextView) hasViews.internalFindViewById(R.id.item_name));
        checked = ((ImageView) hasViews.internalFindViewById(R.id.checked));
        sortLayout = ((View) hasViews.internalFindViewById(R.id.sort_key_layout));
        sortKey = ((TextView) hasViews.internalFindViewById(R.id.sort_key));
    }

}
