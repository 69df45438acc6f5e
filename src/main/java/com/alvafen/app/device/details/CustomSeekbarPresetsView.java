/*
 * A row of five white-temperature preset buttons, 2700 to 5000, with a selection mark under each,
 * tied to a white seekbar and optionally to an RGB seekbar and a view model. init stores these
 * references and calls updateStatus, which enables or dims the buttons and marks the preset that
 * matches the seekbar's current temperature. A press, only while the device is on, animates the
 * white seekbar to the preset, moves the mark, sends the value to the view model and resets the
 * RGB seekbar to its default RGB progress. At most one mark shows, because setPreset hides all
 * five first.
 */
package com.alvafen.app.device.details;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvafen.R;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.util.CustomSeekBar;
import com.alvafen.util.FontUtils;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * Custom view with the white temperature presets
 */
@EViewGroup(R.layout.white_presets)
public class CustomSeekbarPresetsView extends LinearLayout {

    /**
     * Target values passed unchanged to the seekbar animation and the view model; setPresetValues
     * matches each one within 100 on either side.
     */
    public static final int PRESET_2700 = 2700;
    public static final int PRESET_3000 = 3000;
    public static final int PRESET_3500 = 3500;
    public static final int PRESET_4000 = 4000;

    public static final int PRESET_5000 = 5000;

    @ViewById(R.id.preset_2700)
    protected Button preset2700;
    @ViewById(R.id.preset_3000)
    protected Button preset3000;
    @ViewById(R.id.preset_3500)
    protected Button preset3500;
    @ViewById(R.id.preset_4000)
    protected Button preset4000;
    @ViewById(R.id.preset_5000)
    protected Button preset5000;

    @ViewById(R.id.preset_2700_selected)
    protected ImageView preset2700selected;
    @ViewById(R.id.preset_3000_selected)
    protected ImageView preset3000selected;
    @ViewById(R.id.preset_3500_selected)
    protected ImageView preset3500selected;
    @ViewById(R.id.preset_4000_selected)
    protected ImageView preset4000selected;
    @ViewById(R.id.preset_5000_selected)
    protected ImageView preset5000selected;

    /**
     * Set by init; it must be non-null before updateStatus or setPresetValues run, since both read
     * it.
     */
    private CustomSeekBar customWhiteSeekbar;
    private CustomSeekBar customRGBSeekbar;
    private ItemViewModel itemViewModel;
    /**
     * The last state given to updateStatus; the click handlers ignore presses while it is false.
     */
    private boolean deviceIsOn;

    public CustomSeekbarPresetsView(Context context) {
        super(context);
    }

    public CustomSeekbarPresetsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSeekbarPresetsView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    /**
     * Short form for screens without colour: with a null RGB seekbar and view model, a press only
     * animates the white seekbar and moves the mark.
     */
    public void init(CustomSeekBar whiteSeekbar, boolean isDeviceOn) {
        init(whiteSeekbar, null, null, isDeviceOn);
    }

    public void init(CustomSeekBar whiteSeekbar, CustomSeekBar rgbSeekbar, ItemViewModel itemViewModel, boolean isDeviceOn) {
        customWhiteSeekbar = whiteSeekbar;
        customRGBSeekbar = rgbSeekbar;
        this.itemViewModel = itemViewModel;
        updateStatus(isDeviceOn);
    }

    public void updateStatus(boolean isDeviceOn) {
        deviceIsOn = isDeviceOn;

        // Turning the device on enables all five buttons again, which undoes disablePreset2700 and
        // disablePreset5000, so those must be called after this.
        preset2700.setEnabled(deviceIsOn);
        preset3000.setEnabled(deviceIsOn);
        preset3500.setEnabled(deviceIsOn);
        preset4000.setEnabled(deviceIsOn);
        preset5000.setEnabled(deviceIsOn);

        // Half alpha shows the buttons dimmed while the device is off.
        preset2700.setAlpha(deviceIsOn ? 1.0f : 0.5f);
        preset3000.setAlpha(deviceIsOn ? 1.0f : 0.5f);
        preset3500.setAlpha(deviceIsOn ? 1.0f : 0.5f);
        preset4000.setAlpha(deviceIsOn ? 1.0f : 0.5f);
        preset5000.setAlpha(deviceIsOn ? 1.0f : 0.5f);

        //Mark the preset matching the current white seekbar value
        setPresetValues(customWhiteSeekbar);
    }

    public void useRegularFont() {
        FontUtils.applyFont(preset2700, FontUtils.Fonts.REGULAR);
        FontUtils.applyFont(preset3000, FontUtils.Fonts.REGULAR);
        FontUtils.applyFont(preset3500, FontUtils.Fonts.REGULAR);
        FontUtils.applyFont(preset4000, FontUtils.Fonts.REGULAR);
        FontUtils.applyFont(preset5000, FontUtils.Fonts.REGULAR);
    }

    /**
     * Shows the preset whose value is within 100 of the seekbar value, or hides all of them
     */
    public void setPresetValues(CustomSeekBar customWhiteSeekbar) {
        boolean isValueSet = false;

        // The temperature is the given seekbar's progress plus the minimum white value of the
        // stored seekbar; with a minimum of 2700 and progress 300 it is 3000, inside the open
        // range 2900 to 3100, so the 3000 preset is marked.
        if (customWhiteSeekbar.getProgress() + this.customWhiteSeekbar.getMinWhiteValue() > 2600 && customWhiteSeekbar.getProgress() + this.customWhiteSeekbar.getMinWhiteValue() < 2800) {
            setPreset(preset2700selected);
            isValueSet = true;
        }

        if (customWhiteSeekbar.getProgress() + this.customWhiteSeekbar.getMinWhiteValue() > 2900 && customWhiteSeekbar.getProgress() + this.customWhiteSeekbar.getMinWhiteValue() < 3100) {
            setPreset(preset3000selected);
            isValueSet = true;
        }

        if (customWhiteSeekbar.getProgress() + this.customWhiteSeekbar.getMinWhiteValue() > 3400 && customWhiteSeekbar.getProgress() + this.customWhiteSeekbar.getMinWhiteValue() < 3600) {
            setPreset(preset3500selected);
            isValueSet = true;
        }

        if (customWhiteSeekbar.getProgress() + this.customWhiteSeekbar.getMinWhiteValue() > 3900 && customWhiteSeekbar.getProgress() + this.customWhiteSeekbar.getMinWhiteValue() < 4100) {
            setPreset(preset4000selected);
            isValueSet = true;
        }

        if (customWhiteSeekbar.getProgress() + this.customWhiteSeekbar.getMinWhiteValue() > 4900 && customWhiteSeekbar.getProgress() + this.customWhiteSeekbar.getMinWhiteValue() < 5100) {
            setPreset(preset5000selected);
            isValueSet = true;
        }

        // The ranges are open and do not overlap, so a value such as 2800 or 3200 matches none and
        // every mark is hidden.
        if (!isValueSet) {
            hidePresetSelected();
        }
    }

    /********************
     * CLICK LISTENERS *
     ********************/
    @Click(R.id.preset_2700)
    void preset2700() {
        // Nothing happens while the device is off.
        if (deviceIsOn) {
            // The mark moves at once while the seekbar animates for 500 ms; then the white value
            // goes to the view model and the RGB seekbar returns to its default RGB progress.
            animateTempDimming(PRESET_2700);
            setPreset(preset2700selected);
            if (itemViewModel != null)
                itemViewModel.setWhite(PRESET_2700);
            if (customRGBSeekbar != null)
                customRGBSeekbar.setProgress(ColorOperation.defaultValue(ColorMode.RGB));
        }
    }

    @Click(R.id.preset_3000)
    void preset3000() {
        if (deviceIsOn) {
            animateTempDimming(PRESET_3000);
            setPreset(preset3000selected);
            if (itemViewModel != null)
                itemViewModel.setWhite(PRESET_3000);
            if (customRGBSeekbar != null)
                customRGBSeekbar.setProgress(ColorOperation.defaultValue(ColorMode.RGB));
        }
    }

    @Click(R.id.preset_3500)
    void preset3500() {
        if (deviceIsOn) {
            animateTempDimming(PRESET_3500);
            setPreset(preset3500selected);
            if (itemViewModel != null)
                itemViewModel.setWhite(PRESET_3500);
            if (customRGBSeekbar != null)
                customRGBSeekbar.setProgress(ColorOperation.defaultValue(ColorMode.RGB));
        }
    }

    @Click(R.id.preset_4000)
    void preset4000() {
        if (deviceIsOn) {
            animateTempDimming(PRESET_4000);
            setPreset(preset4000selected);
            if (itemViewModel != null)
                itemViewModel.setWhite(PRESET_4000);
            if (customRGBSeekbar != null)
                customRGBSeekbar.setProgress(ColorOperation.defaultValue(ColorMode.RGB));
        }
    }

    /**
     * Same steps as the other presets, with 5000.
     */
    @Click(R.id.preset_5000)
    void preset5000() {
        if (deviceIsOn) {
            animateTempDimming(PRESET_5000);
            setPreset(preset5000selected);
            if (itemViewModel != null)
                itemViewModel.setWhite(PRESET_5000);
            if (customRGBSeekbar != null)
                customRGBSeekbar.setProgress(ColorOperation.defaultValue(ColorMode.RGB));
        }
    }

    /**
     * Hides all five marks before showing the given one, so afterwards exactly that one is
     * visible.
     */
    private void setPreset(View presetSelected) {
        preset2700selected.setVisibility(View.GONE);
        preset3000selected.setVisibility(View.GONE);
        preset3500selected.setVisibility(View.GONE);
        preset4000selected.setVisibility(View.GONE);
        preset5000selected.setVisibility(View.GONE);

        presetSelected.setVisibility(View.VISIBLE);
    }

    private void hidePresetSelected() {
        preset2700selected.setVisibility(View.GONE);
        preset3000selected.setVisibility(View.GONE);
        preset3500selected.setVisibility(View.GONE);
        preset4000selected.setVisibility(View.GONE);
        preset5000selected.setVisibility(View.GONE);
    }

    /**
     * Animates the white seekbar to the given temperature
     */
    private void animateTempDimming(int presetValue) {
        // ObjectAnimator drives the seekbar's temperatureValue property through its
        // setTemperatureValue setter, starting from the value its getter returns, and ends on
        // presetValue.
        ObjectAnimator valueAnimator = ObjectAnimator.ofInt(customWhiteSeekbar, "temperatureValue", presetValue);
        valueAnimator.setDuration(500);
        valueAnimator.start();
    }

    /**
     * Only disables this one button; a later updateStatus(true) enables it again.
     */
    public void disablePreset2700() {
        preset2700.setEnabled(false);
        preset2700.setAlpha(0.5f);
    }

    public void disablePreset5000() {
        preset5000.setEnabled(false);
        preset5000.setAlpha(0.5f);
    }
}
