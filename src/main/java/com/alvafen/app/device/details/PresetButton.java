/*
 * A preset button, built on a RelativeLayout, that shows a preset's name on a tinted shape, plus a
 * selected indicator and a delete icon. The static getNewPreset factories build the view through
 * PresetButton_.build, tint it, attach the preset and size it for a LinearLayout parent. onEvent
 * compares the seekbar value in an OnPresetSelectedEvent against this preset's kelvins or color
 * within fixed tolerances. On a match, it shows the indicator only if the event's preset has the
 * same name.
 */
package com.alvafen.app.device.details;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alvafen.R;
import com.alvafen.bus.OnPresetSelectedEvent;
import com.alvafen.domain.Preset;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.ColorsUtils;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.preset_button)
public class PresetButton extends RelativeLayout implements Subscriber {

    @ViewById(R.id.preset_button)
    protected Button presetBtn;

    @ViewById(R.id.preset_selected)
    protected ImageView preset1selected;

    @ViewById(R.id.delete_preset)
    protected ImageView deletePreset;

    /**
     * The last color passed to setColor; with the second factory it can differ from
     * preset.getColor().
     */
    private int presetColorSelected;
    private Preset preset;
    CompletePresetsView.COLOR_MODE mode;

    EventManager eventManager = new EventManager();

    /**
     * Half-widths of the match windows in onEvent: 100 on the white scale, and 2 on the seekbar
     * progress passed to colorFromHue.
     */
    public static final int PRESET_CCT_TOLERANCE = 100;
    public static final int PRESET_RGB_TOLERANCE = 2;

    public PresetButton(Context context) {
        super(context);
        // Of the three constructors, only this one registers the view with eventManager.
        eventManager.register(PresetButton.this);
    }

    public PresetButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PresetButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Backs the button with a shape drawable tinted with the preset's color.
     */
    public static PresetButton getNewPreset(final Preset preset, final Context context) {
        // Built through PresetButton_.build so presetBtn exists before setColor and setPreset use
        // it.
        PresetButton presetButton = PresetButton_.build(context);
        // The width comes from the width_size_programmatically dimension in pixels and the height
        // fills the parent; these params are meant for a LinearLayout parent.
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams((int)context.getResources().getDimension(R.dimen.width_size_programmatically), LinearLayout.LayoutParams.MATCH_PARENT);
        presetButton.setColor(preset.getColor());
        presetButton.setPreset(preset);
        presetButton.setLayoutParams(buttonParams);
        return presetButton;
    }

    /**
     * Like the other factory, but tints with the given color instead of the preset's own color.
     */
    public static PresetButton getNewPreset(final Context context, final int color, final Preset preset) {
        PresetButton presetButton = PresetButton_.build(context);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams((int)context.getResources().getDimension(R.dimen.width_size_programmatically), LinearLayout.LayoutParams.MATCH_PARENT);
        presetButton.setColor(color);
        presetButton.setPreset(preset);
        presetButton.setLayoutParams(buttonParams);
        return presetButton;
    }

    /**
     * Backs the button with the preset shape tinted with color. getCurrent() must return a
     * GradientDrawable, or the cast throws ClassCastException.
     */
    public void setColor(int color) {
        // mutate gives this button its own drawable state, so tinting it leaves other drawables
        // loaded from preset_2700_shape unchanged.
        presetColorSelected = (color);
        presetBtn.setBackground(getResources().getDrawable(R.drawable.preset_2700_shape).mutate());
        ((GradientDrawable) presetBtn.getBackground().getCurrent()).setColor(color);
    }

    public void setPresetSelected(boolean selected) {
        this.preset1selected.setVisibility(selected ? VISIBLE : GONE);
    }

    public Button getPresetButton() {
        return this.presetBtn;
    }

    public ImageView getSelectedPreset() {
        return this.preset1selected;
    }

    public void setPrestOnClickListener(View.OnClickListener presetOnClickListener) {
        this.setOnClickListener(presetOnClickListener);
    }

    public int getPresetColorSelected() {
        return presetColorSelected;
    }

    /**
     * preset must not be null; the getters below, isCustomPreset and onEvent also dereference it,
     * so this must be called before them.
     */
    public void setPreset(Preset preset) {
        this.preset = preset;
        presetBtn.setText(preset.getName());
    }

    public int getWhiteValuePreset() {
        return preset.getKelvins();
    }

    public int getColorValuePreset() {
        return preset.getColor();
    }

    public void onEvent(OnPresetSelectedEvent event) {
        // Example: progress 300 with a minimum white value of 2700 gives 3000, and a preset at
        // 3050 matches because 2950 < 3000 < 3150. The bounds are strict, and a preset with 0
        // kelvins never matches here.
        if((event.getCustomSeekbar().getProgress() + event.getCustomSeekbar().getMinWhiteValue()) > (preset.getKelvins() - PRESET_CCT_TOLERANCE) && (event.getCustomSeekbar().getProgress() + event.getCustomSeekbar().getMinWhiteValue()) < (preset.getKelvins() + PRESET_CCT_TOLERANCE) && preset.getKelvins() != 0) {
            this.preset1selected.setVisibility(event.getPreset().getName().equals(preset.getName()) ? View.VISIBLE : View.GONE);
        } else if(ColorsUtils.colorFromHue(event.getCustomSeekbar().getProgress() + PRESET_RGB_TOLERANCE) > preset.getColor() && ColorsUtils.colorFromHue(event.getCustomSeekbar().getProgress() - PRESET_RGB_TOLERANCE) < preset.getColor()) {
            // Reached when the white test fails; it matches when the preset color lies strictly
            // between the values for progress-2 and progress+2, compared as plain ints. If neither
            // test matches, the indicator keeps its previous visibility.
            this.preset1selected.setVisibility(event.getPreset().getName().equals(preset.getName()) ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isCustomPreset() {
        return preset.isCustomPreset();
    }

    public void setRemoveVisible() {
        deletePreset.setVisibility(VISIBLE);
    }

    public View getRemoveButton() {
        return deletePreset;
    }
}
