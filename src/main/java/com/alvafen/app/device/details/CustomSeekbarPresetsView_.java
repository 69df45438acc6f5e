/*
 * Subclass that builds the preset row's views: on the first onFinishInflate it inflates the
 * presets layout into itself, looks up the five buttons and five marks by id, and wires each
 * button to its click method in the parent. The constructors let the parent set up first, then
 * register this object for the view-bound callback through init_. The static build methods cover
 * creation from code, where inflation is started by calling onFinishInflate directly. Until
 * onFinishInflate has run the fields are null, so init and updateStatus must wait for it.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.alvafen.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CustomSeekbarPresetsView_
    extends CustomSeekbarPresetsView
    implements HasViews, OnViewChangedListener
{

    /**
     * Set on the first onFinishInflate so that a second call, from build() and from the framework,
     * does not inflate the layout again.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public CustomSeekbarPresetsView_(Context context) {
        super(context);
        init_();
    }

    public CustomSeekbarPresetsView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public CustomSeekbarPresetsView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * For creation in code: constructs and inflates at once, so the returned view's buttons are
     * usable immediately.
     */
    public static CustomSeekbarPresetsView build(Context context) {
        CustomSeekbarPresetsView_ instance = new CustomSeekbarPresetsView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.white_presets, this);
            // Fires onViewChanged on this object, the listener registered on this notifier in
            // init_, once the inflated children exist.
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier only for the registration, then puts the previous one
        // back, so the listener is tied to this view.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Searches this view's own children, which after inflation include the whole presets
        // layout.
        return findViewById(id);
    }

    public static CustomSeekbarPresetsView build(Context context, AttributeSet attrs) {
        CustomSeekbarPresetsView_ instance = new CustomSeekbarPresetsView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static CustomSeekbarPresetsView build(Context context, AttributeSet attrs, int defStyle) {
        CustomSeekbarPresetsView_ instance = new CustomSeekbarPresetsView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // The casts assume each id holds a Button or an ImageView in the presets layout.
        preset2700 = ((Button) hasViews.internalFindViewById(R.id.preset_2700));
        preset3000 = ((Button) hasViews.internalFindViewById(R.id.preset_3000));
        preset3500 = ((Button) hasViews.internalFindViewById(R.id.preset_3500));
        preset4000 = ((Button) hasViews.internalFindViewById(R.id.preset_4000));
        preset5000 = ((Button) hasViews.internalFindViewById(R.id.preset_5000));
        preset2700selected = ((ImageView) hasViews.internalFindViewById(R.id.preset_2700_selected));
        preset3000selected = ((ImageView) hasViews.internalFindViewById(R.id.preset_3000_selected));
        preset3500selected = ((ImageView) hasViews.internalFindViewById(R.id.preset_3500_selected));
        preset4000selected = ((ImageView) hasViews.internalFindViewById(R.id.preset_4000_selected));
        preset5000selected = ((ImageView) hasViews.internalFindViewById(R.id.preset_5000_selected));
        // A button missing from the layout stays null and gets no listener; each listener only
        // forwards to the matching parent method, which checks the device state.
        if (preset2700 != null) {
            preset2700.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    preset2700();
                }
            });
        }
        if (preset3000 != null) {
            preset3000.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    preset3000();
                }
            });
        }
        if (preset3500 != null) {
            preset3500.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    preset3500();
                }
            });
        }
        if (preset4000 != null) {
            preset4000.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    preset4000();
                }
            });
        }
        if (preset5000 != null) {
            preset5000.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    preset5000();
                }
            });
        }
    }

}
