/*
 * Turns a five-button preset bar into a working view by inflating the generic_presets layout into
 * itself, binding five preset buttons and five selection image views into the inherited fields,
 * and wiring each button's click to the matching preset method. Each constructor registers the
 * view as the listener of its own notifier. onFinishInflate then inflates the layout and fires
 * that notifier, which runs onViewChanged to do the binding. The build factories call
 * onFinishInflate themselves, because a view constructed in code rather than from XML never gets
 * that callback from the framework.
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

public final class GenericPresetsView_
    extends GenericPresetsView
    implements HasViews, OnViewChangedListener
{

    /**
     * Makes repeated onFinishInflate calls inflate and bind only once, while super.onFinishInflate
     * still runs every time.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public GenericPresetsView_(Context context) {
        super(context);
        init_();
    }

    public GenericPresetsView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public GenericPresetsView_(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init_();
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.generic_presets, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier just long enough for registerOnViewChangedListener to
        // attach to it, then restores whatever notifier was current before, so that notifier gets
        // no listener from here.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Unchecked cast: if a view of the wrong type sits under an id, the failure surfaces as a
        // ClassCastException at the typed assignment in onViewChanged.
        return (T) findViewById(id);
    }

    public static GenericPresetsView build(Context context) {
        GenericPresetsView_ instance = new GenericPresetsView_(context);
        instance.onFinishInflate();
        return instance;
    }

    public static GenericPresetsView build(Context context, AttributeSet attrs) {
        GenericPresetsView_ instance = new GenericPresetsView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static GenericPresetsView build(Context context, AttributeSet attrs, int defStyleAttr) {
        GenericPresetsView_ instance = new GenericPresetsView_(context, attrs, defStyleAttr);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        preset1 = (Button) hasViews.internalFindViewById(R.id.preset_1);
        preset2 = (Button) hasViews.internalFindViewById(R.id.preset_2);
        preset3 = (Button) hasViews.internalFindViewById(R.id.preset_3);
        preset4 = (Button) hasViews.internalFindViewById(R.id.preset_4);
        preset5 = (Button) hasViews.internalFindViewById(R.id.preset_5);
        preset1Selected = (ImageView) hasViews.internalFindViewById(R.id.preset_1_selected);
        preset2Selected = (ImageView) hasViews.internalFindViewById(R.id.preset_2_selected);
        preset3Selected = (ImageView) hasViews.internalFindViewById(R.id.preset_3_selected);
        preset4Selected = (ImageView) hasViews.internalFindViewById(R.id.preset_4_selected);
        preset5Selected = (ImageView) hasViews.internalFindViewById(R.id.preset_5_selected);
        // Each null check skips the click wiring when the layout lacks that id, leaving the field
        // null instead of throwing.
        if (preset1 != null) {
            preset1 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GenericPresetsView_.this.preset1();
                }
            });
        }
        if (preset2 != null) {
            preset2 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GenericPresetsView_.this.preset2();
                }
            });
        }
        if (preset3 != null) {
            preset3 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GenericPresetsView_.this.preset3();
                }
            });
        }
        if (preset4 != null) {
            preset4 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GenericPresetsView_.this.preset4();
                }
            });
        }
        if (preset5 != null) {
            preset5 .setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    GenericPresetsView_.this.preset5();
                }
            });
        }
    }

}
