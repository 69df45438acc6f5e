/*
 * Subclass that builds the cell's views: it inflates the cell layout into itself on the first
 * onFinishInflate, looks up each child by id, and then calls configure() so the attribute values
 * read by the parent constructor reach the views. Each constructor first lets the parent read the
 * attributes, then init_ registers this object for the view-bound callback and loads the three
 * colours. The static build methods cover creation from code, where no layout inflater calls
 * onFinishInflate.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomCellView_
    extends CustomCellView
    implements HasViews, OnViewChangedListener
{

    /**
     * Set on the first onFinishInflate so that a second call, from build() and from the framework,
     * does not inflate the layout again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CustomCellView_(Context context) {
        super(context);
        init_();
    }

    public CustomCellView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public CustomCellView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * For creation in code: constructs and inflates at once, so the returned cell's views are
     * bound immediately.
     */
    public static CustomCellView build(Context context) {
        CustomCellView_ instance = new CustomCellView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.controller_cell, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Makes this object's notifier the current one only while registering, then restores the
        // previous one, so the registration is tied to this view and not to an enclosing one.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The colours are resolved here, before inflation, so configure() and setEnabled find them
        // already set.
        blackColor = ContextCompat.getColor(getContext(), R.color.black);
        mainColor = ContextCompat.getColor(getContext(), R.color.main);
        disabledColor = ContextCompat.getColor(getContext(), R.color.grey_5);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return findViewById(id);
    }

    public static CustomCellView build(Context context, AttributeSet attrs) {
        CustomCellView_ instance = new CustomCellView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static CustomCellView build(Context context, AttributeSet attrs, int defStyle) {
        CustomCellView_ instance = new CustomCellView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The casts assume the layout's ids hold these widget types; an id missing from the layout
        // leaves its field null.
        labelTv = ((TextView) hasViews.internalFindViewById(R.id.label));
        valueTv = ((TextView) hasViews.internalFindViewById(R.id.value));
        arrowIv = ((ImageView) hasViews.internalFindViewById(R.id.arrow_image));
        dividerView = hasViews.internalFindViewById(R.id.divider);
        colorSelectedView = hasViews.internalFindViewById(R.id.color_selected);
        toggleSwitch = ((Switch) hasViews.internalFindViewById(R.id.toggle));
        // Called only after all six fields are assigned, since configure() touches every one of
        // them.
        configure();
    }

}
