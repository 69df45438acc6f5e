/*
 * Extends SceneControllerCellView to inflate scene_controller_cell into itself on the first
 * onFinishInflate. Inflation notifies onViewChanged, which copies the child views into the
 * parent's fields and then calls configure. The build factories construct an instance and force
 * that inflation, for views created in code. reset and setOperableItem are moved onto the main
 * thread so they may be called from any thread.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.component.RoundedImageView;
import com.alvafen.domain.OperableItem;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;
import org.jetbrains.annotations.NotNull;

public final class SceneControllerCellView_ extends SceneControllerCellView implements HasViews, OnViewChangedListener {

    /**
     * Guards inflation so the layout is added once, even if onFinishInflate is called again after
     * build.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();


    public SceneControllerCellView_( Context context ) {
        super( context );
        init_();
    }

    public SceneControllerCellView_( Context context, AttributeSet attrs ) {
        super( context, attrs );
        init_();
    }

    public SceneControllerCellView_( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );
        init_();
    }

    /**
     * Views created in code never get onFinishInflate from an inflater, so build calls it to add
     * the layout and bind the fields.
     */
    public static SceneControllerCellView build( Context context ) {
        SceneControllerCellView_ instance = new SceneControllerCellView_( context );
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if( !alreadyInflated_ ) {
            alreadyInflated_ = true;
            inflate( getContext(), R.layout.scene_controller_cell, this );
            // Notifying after inflation ensures onViewChanged can find the child views.
            onViewChangedNotifier_.notifyViewChanged( this );
        }
        // The parent's onFinishInflate runs on every call, including repeats skipped by the guard.
        super.onFinishInflate();
    }

    private void init_() {
        // Briefly makes this view's notifier current so the listener registers on it, then
        // restores the previous one so other views are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier( onViewChangedNotifier_ );
        OnViewChangedNotifier.registerOnViewChangedListener( this );
        OnViewChangedNotifier.replaceNotifier( previousNotifier );
    }

    @Override
    public <T extends View> T internalFindViewById( int id ) {
        return findViewById( id );
    }

    public static SceneControllerCellView build( Context context, AttributeSet attrs ) {
        SceneControllerCellView_ instance = new SceneControllerCellView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static SceneControllerCellView build( Context context, AttributeSet attrs, int defStyleAttr ) {
        SceneControllerCellView_ instance = new SceneControllerCellView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged( HasViews hasViews ) {
        // A missing id leaves the field null, and configure runs with it that way.
        slotText = (TextView) hasViews.internalFindViewById( R.id.slot_text );
        imageView = (RoundedImageView) hasViews.internalFindViewById( R.id.item_device_thumbnail );
        mProgressBar = (ProgressBar) hasViews.internalFindViewById( R.id.item_device_image_progress );
        tagText = (TextView) hasViews.internalFindViewById( R.id.item_tag_label );
        nameText = (TextView) hasViews.internalFindViewById( R.id.item_device_label );
        editImage = (ImageView) hasViews.internalFindViewById( R.id.edit_image );
        emptySlot = hasViews.internalFindViewById( R.id.empty_slot );
        fullSlot = hasViews.internalFindViewById( R.id.full_slot );

        configure();
    }

    @Override
    public void reset() {
        // The parent reset is run on the main thread with no delay.
        UiThreadExecutor.runTask( "", new Runnable() {
            @Override
            public void run() {
                SceneControllerCellView_.super.reset();
            }
        }, 0L );
    }

    @Override
    public void setOperableItem( @NotNull final OperableItem operableItem ) {
        // The item is handed to the parent on the main thread, so callers may pass it from a
        // background thread.
        UiThreadExecutor.runTask( "", new Runnable() {
            @Override
            public void run() {
                SceneControllerCellView_.super.setOperableItem( operableItem );
            }
        }, 0L );
    }

}
