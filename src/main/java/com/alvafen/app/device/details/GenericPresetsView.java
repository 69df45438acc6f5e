/*
 * Custom LinearLayout with five preset buttons for a light; in RGB or RGBW mode the presets carry
 * colors, and in other modes they carry colour temperatures in kelvins. init stores the caller's
 * seek bars and item view model, styles and labels the buttons, and caches each preset's hue or
 * kelvin value, its color and its white level. setPresetValues compares the current seek bar
 * position with the cached values and shows at most one selected marker. A click while the device
 * is on marks the preset, animates the matching seek bar for 500 ms and posts a PresetUpdateEvent.
 * It passes the value to the item view model when the animation ends or is cancelled.
 */
package com.alvafen.app.device.details;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvafen.R;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.common.PresetType;
import com.alvafen.bus.PresetUpdateEvent;
import com.alvafen.domain.Preset;
import com.alvafen.domain.operation.ColorOperation;
import com.alvafen.event.EventManager;
import com.alvafen.util.ColorsUtils;
import com.alvafen.util.RGBSeekBar;
import com.alvafen.util.WhiteSeekBar;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * Generic View for showing/hiding and setting up preset values for different lights.
 */
@EViewGroup(R.layout.generic_presets)
public class GenericPresetsView extends LinearLayout {

    /**
     * Half-width of the hue match window in setPresetValues; a progress counts only when it is
     * strictly within 10 of a preset hue.
     */
    private static final int PRESET_RGB_TOLERANCE = 10;


    /**
     * Half-width of the kelvin match window; a temperature matches only when it is strictly within
     * 100 of a preset value.
     */
    public static final int PRESET_CCT_TOLERANCE = 100;

    /**
     * Optional target for preset values; setPresetValue skips the model when this is null but
     * still resets the other seek bar.
     */
    private ItemViewModel itemViewModel;

    @ViewById(R.id.preset_1)
    protected Button preset1;
    @ViewById(R.id.preset_2)
    protected Button preset2;
    @ViewById(R.id.preset_3)
    protected Button preset3;
    @ViewById(R.id.preset_4)
    protected Button preset4;
    @ViewById(R.id.preset_5)
    protected Button preset5;

    @ViewById(R.id.preset_1_selected)
    protected ImageView preset1Selected;
    @ViewById(R.id.preset_2_selected)
    protected ImageView preset2Selected;
    @ViewById(R.id.preset_3_selected)
    protected ImageView preset3Selected;
    @ViewById(R.id.preset_4_selected)
    protected ImageView preset4Selected;
    @ViewById(R.id.preset_5_selected)
    protected ImageView preset5Selected;

    /**
     * Seek bars supplied by the caller in init; setPresetValues reads them directly, so they must
     * be set before updateStatus runs.
     */
    private WhiteSeekBar whiteSeekBar;
    private RGBSeekBar rgbSeekBar;

    /**
     * Last on/off state given to updateStatus; clickPreset ignores clicks while it is false.
     */
    private boolean deviceIsOn;

    /**
     * Match keys: the hue of the preset color for RGB and RGBW, the preset kelvins otherwise.
     */
    private int preset1Value;
    private int preset2Value;
    private int preset3Value;
    private int preset4Value;
    private int preset5Value;

    /**
     * Filled only for the RGBW type; for other types they keep their previous values (zero until
     * first set), which are still passed to clickPreset.
     */
    private int preset1WhiteValue;
    private int preset2WhiteValue;
    private int preset3WhiteValue;
    private int preset4WhiteValue;
    private int preset5WhiteValue;

    /**
     * Full color ints, filled only for RGB and RGBW; clicks in those modes send these instead of
     * the hue.
     */
    private int preset1Color;
    private int preset2Color;
    private int preset3Color;
    private int preset4Color;
    private int preset5Color;

    /**
     * Stays RGB until init supplies a type, so a selection check before init uses the hue
     * comparison.
     */
    private PresetType presetType = PresetType.RGB;

    private EventManager eventManager = new EventManager();

    public GenericPresetsView(Context context) {
        super(context);
    }

    public GenericPresetsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public GenericPresetsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Requires the five buttons to be bound already. updateStatus runs before the preset values
     * below are cached, so its selection check uses whatever values were held before this call.
     */
    public void init(WhiteSeekBar whiteSeekBar, RGBSeekBar rgbSeekBar, ItemViewModel itemModel, boolean isOn, List<Preset> presets, PresetType type) {
        this.whiteSeekBar = whiteSeekBar;
        this.rgbSeekBar = rgbSeekBar;
        this.itemViewModel = itemModel;
        this.presetType = type;
        updateStatus(isOn);

        List<Button> buttons = Lists.newArrayList(preset1, preset2, preset3, preset4, preset5);

        // Color modes get white 9.5 sp text; other modes get grey 11 sp text with a white shadow.
        for (Button button : buttons) {
            if (PresetType.RGB.equals(type) || PresetType.RGBW.equals(type)) {
                button.setTextColor(getResources().getColor(R.color.white));
                button.setTextSize(9.5f);
            } else {
                button.setTextColor(getResources().getColor(R.color.grey_1));
                button.setTextSize(11);
                button.setShadowLayer(4f, 1f, 1f, getResources().getColor(R.color.white));
            }
        }

        // With fewer than five presets nothing is cached or labelled, so the buttons keep their
        // earlier text and values; presets past the fifth are ignored.
        if (presets.size() >= 5) {
            if (PresetType.RGBW.equals(presetType)) {
                preset1WhiteValue = presets.get(0).getWhite();
                preset2WhiteValue = presets.get(1).getWhite();
                preset3WhiteValue = presets.get(2).getWhite();
                preset4WhiteValue = presets.get(3).getWhite();
                preset5WhiteValue = presets.get(4).getWhite();
            }

            if (PresetType.RGB.equals(type) || PresetType.RGBW.equals(type)) {
                preset1Value = ColorsUtils.hueFromColor(presets.get(0).getColor());
                preset2Value = ColorsUtils.hueFromColor(presets.get(1).getColor());
                preset3Value = ColorsUtils.hueFromColor(presets.get(2).getColor());
                preset4Value = ColorsUtils.hueFromColor(presets.get(3).getColor());
                preset5Value = ColorsUtils.hueFromColor(presets.get(4).getColor());

                preset1Color = presets.get(0).getColor();
                preset2Color = presets.get(1).getColor();
                preset3Color = presets.get(2).getColor();
                preset4Color = presets.get(3).getColor();
                preset5Color = presets.get(4).getColor();
            } else {
                preset1Value = presets.get(0).getKelvins();
                preset2Value = presets.get(1).getKelvins();
                preset3Value = presets.get(2).getKelvins();
                preset4Value = presets.get(3).getKelvins();
                preset5Value = presets.get(4).getKelvins();
            }

            preset1.setText(presets.get(0).getName());
            // Every type tints the button with the preset color, kelvin presets included.
            updateBgColor(preset1, presets.get(0).getColor());

            preset2.setText(presets.get(1).getName());
            updateBgColor(preset2, presets.get(1).getColor());

            preset3.setText(presets.get(2).getName());
            updateBgColor(preset3, presets.get(2).getColor());

            preset4.setText(presets.get(3).getName());
            updateBgColor(preset4, presets.get(3).getColor());

            preset5.setText(presets.get(4).getName());
            updateBgColor(preset5, presets.get(4).getColor());
        }
    }

    /**
     * Tints only shape backgrounds; any other drawable type leaves the button unchanged.
     */
    private void updateBgColor(Button button, int color) {
        Drawable buttonDrawable = button.getBackground();
        if (buttonDrawable instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) buttonDrawable;
            gradientDrawable.setColor(color);
        }
    }

    /**
     * Off disables the buttons and halves their opacity; in both cases the selected marker is then
     * recomputed from the current seek bars.
     */
    public void updateStatus(boolean isOn) {
        deviceIsOn = isOn;
        preset1.setEnabled(isOn);
        preset2.setEnabled(isOn);
        preset3.setEnabled(isOn);
        preset4.setEnabled(isOn);
        preset5.setEnabled(isOn);
        preset1.setAlpha(isOn ? 1.0f : 0.5f);
        preset2.setAlpha(isOn ? 1.0f : 0.5f);
        preset3.setAlpha(isOn ? 1.0f : 0.5f);
        preset4.setAlpha(isOn ? 1.0f : 0.5f);
        preset5.setAlpha(isOn ? 1.0f : 0.5f);
        setPresetValues(rgbSeekBar, whiteSeekBar);
    }

    /**
     * Checks all five presets in order, and each hit calls setPreset, which hides the others, so
     * when match windows overlap the last matching preset is shown. For example, with preset 2 at
     * hue 120, progress 111 to 129 selects it, while 110 or 130 does not.
     */
    public void setPresetValues(RGBSeekBar rgbSeekBar, WhiteSeekBar whiteSeekBar) {
        boolean isPresetStateFound = false;
        if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
            if (rgbSeekBar.getProgress() > (getPreset1Value() - PRESET_RGB_TOLERANCE) && rgbSeekBar.getProgress() < (getPreset1Value() + PRESET_RGB_TOLERANCE)) {
                isPresetStateFound = true;
                setPreset(preset1Selected);
            }
            if (rgbSeekBar.getProgress() > (getPreset2Value() - PRESET_RGB_TOLERANCE) && rgbSeekBar.getProgress() < (getPreset2Value() + PRESET_RGB_TOLERANCE)) {
                isPresetStateFound = true;
                setPreset(preset2Selected);
            }
            if (rgbSeekBar.getProgress() > (getPreset3Value() - PRESET_RGB_TOLERANCE) && rgbSeekBar.getProgress() < (getPreset3Value() + PRESET_RGB_TOLERANCE)) {
                isPresetStateFound = true;
                setPreset(preset3Selected);
            }
            if (rgbSeekBar.getProgress() > (getPreset4Value() - PRESET_RGB_TOLERANCE) && rgbSeekBar.getProgress() < (getPreset4Value() + PRESET_RGB_TOLERANCE)) {
                isPresetStateFound = true;
                setPreset(preset4Selected);
            }
            if (rgbSeekBar.getProgress() > (getPreset5Value() - PRESET_RGB_TOLERANCE) && rgbSeekBar.getProgress() < (getPreset5Value() + PRESET_RGB_TOLERANCE)) {
                isPresetStateFound = true;
                setPreset(preset5Selected);
            }
        } else {
            // The white bar's progress is an offset from its minimum, so the minimum is added
            // back: a minimum of 2700 with progress 300 gives 3000, which matches any preset from
            // 2901 to 3099.
            if ((whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue()) > (getPreset1Value() - PRESET_CCT_TOLERANCE) && (whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue()) < (getPreset1Value() + PRESET_CCT_TOLERANCE)) {
                isPresetStateFound = true;
                setPreset(preset1Selected);
            }
            if ((whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue()) > (getPreset2Value() - PRESET_CCT_TOLERANCE) && (whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue()) < (getPreset2Value() + PRESET_CCT_TOLERANCE)) {
                isPresetStateFound = true;
                setPreset(preset2Selected);
            }
            if ((whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue()) > (getPreset3Value() - PRESET_CCT_TOLERANCE) && (whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue()) < (getPreset3Value() + PRESET_CCT_TOLERANCE)) {
                isPresetStateFound = true;
                setPreset(preset3Selected);
            }
            if ((whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue()) > (getPreset4Value() - PRESET_CCT_TOLERANCE) && (whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue()) < (getPreset4Value() + PRESET_CCT_TOLERANCE)) {
                isPresetStateFound = true;
                setPreset(preset4Selected);
            }
            if ((whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue()) > (getPreset5Value() - PRESET_CCT_TOLERANCE) && (whiteSeekBar.getProgress() + whiteSeekBar.getMinWhiteValue()) < (getPreset5Value() + PRESET_CCT_TOLERANCE)) {
                isPresetStateFound = true;
                setPreset(preset5Selected);
            }
        }

        // With no match, no marker is shown rather than leaving a stale one.
        if (!isPresetStateFound) {
            hidePresetSelected();
        }
    }

    /**
     * Keeps at most one marker visible by hiding all five before showing the requested one.
     */
    private void setPreset(View imageView) {
        preset1Selected.setVisibility(GONE);
        preset2Selected.setVisibility(GONE);
        preset3Selected.setVisibility(GONE);
        preset4Selected.setVisibility(GONE);
        preset5Selected.setVisibility(GONE);
        imageView.setVisibility(VISIBLE);
    }

    /**
     * Color modes pass the full preset color and other modes pass the kelvin value; the cached
     * white value is passed in both cases.
     */
    @Click(R.id.preset_1)
    void preset1() {
        if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
            clickPreset(preset1Color, preset1WhiteValue, preset1Selected);
        } else {
            clickPreset(preset1Value, preset1WhiteValue, preset1Selected);
        }
    }

    @Click(R.id.preset_2)
    void preset2() {
        if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
            clickPreset(preset2Color, preset2WhiteValue, preset2Selected);
        } else {
            clickPreset(preset2Value, preset2WhiteValue, preset2Selected);
        }
    }

    @Click(R.id.preset_3)
    void preset3() {
        if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
            clickPreset(preset3Color, preset3WhiteValue, preset3Selected);
        } else {
            clickPreset(preset3Value, preset3WhiteValue, preset3Selected);
        }
    }

    @Click(R.id.preset_4)
    void preset4() {
        if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
            clickPreset(preset4Color, preset4WhiteValue, preset4Selected);
        } else {
            clickPreset(preset4Value, preset4WhiteValue, preset4Selected);
        }
    }

    @Click(R.id.preset_5)
    void preset5() {
        if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
            clickPreset(preset5Color, preset5WhiteValue, preset5Selected);
        } else {
            clickPreset(preset5Value, preset5WhiteValue, preset5Selected);
        }
    }

    /**
     * Does nothing while the device is off. The marker changes at once, but the item view model
     * receives the value only from the animation listener, on end or cancel, so an interrupted
     * animation still applies the preset.
     */
    private void clickPreset(final int presetValue, final int presetWhiteValue, ImageView imageView) {
        if (deviceIsOn) {
            Animator.AnimatorListener listener = new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setPresetValue(presetValue, presetWhiteValue);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    setPresetValue(presetValue, presetWhiteValue);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            };

            setPreset(imageView);

            if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
                // The bar animates to the hue derived from the color, while the listener later
                // sends the full color to the model.
                animateTempDimming(ColorsUtils.hueFromColor(presetValue), listener);
            } else {
                animateTempDimming(presetValue, listener);
            }
            // Posted as soon as the animation starts, before the model receives the new value.
            eventManager.post(new PresetUpdateEvent());
        }
    }

    /**
     * The choice between setRGBW and setRGB follows the model's own supportsRGBW flag, not
     * presetType, so a preset of the RGB type can still send a white level.
     */
    private void setPresetValue(final int presetValue, final int presetWhiteValue) {
        if (itemViewModel != null) {
            if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
                if (itemViewModel.supportsRGBW()) {
                    itemViewModel.setRGBW(presetValue, presetWhiteValue);
                } else {
                    itemViewModel.setRGB(presetValue);
                }
            } else {
                itemViewModel.setWhite(presetValue);
            }
        }
        // Resets the other mode's control: a color preset puts the white bar at the WHITE default,
        // and a white preset puts the RGB bar at the RGB default.
        if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
            if (whiteSeekBar != null)
                whiteSeekBar.setTemperatureValue(ColorOperation.defaultValue(ColorMode.WHITE));
        } else {
            if (rgbSeekBar != null)
                rgbSeekBar.setProgress(ColorOperation.defaultValue(ColorMode.RGB));
        }
    }

    private void hidePresetSelected() {
        preset1Selected.setVisibility(GONE);
        preset2Selected.setVisibility(GONE);
        preset3Selected.setVisibility(GONE);
        preset4Selected.setVisibility(GONE);
        preset5Selected.setVisibility(GONE);
    }

    /**
     * ObjectAnimator sets the named property through its setter, so the RGB bar animates through
     * setProgress and the white bar through setTemperatureValue. With a single value given, it
     * starts from the bar's current value, read through the matching getter.
     */
    private void animateTempDimming(int tempValue, Animator.AnimatorListener listener) {
        if (PresetType.RGB.equals(presetType) || PresetType.RGBW.equals(presetType)) {
            ObjectAnimator animation = ObjectAnimator.ofInt(rgbSeekBar, "progress", tempValue);
            animation.setDuration(500L);
            animation.addListener(listener);
            animation.start();
        } else {
            ObjectAnimator animation = ObjectAnimator.ofInt(whiteSeekBar, "temperatureValue", tempValue);
            animation.setDuration(500L);
            animation.addListener(listener);
            animation.start();
        }
    }

    /**
     * Read by setPresetValues; the setters change only the match key, not the color, white level
     * or button label.
     */
    public int getPreset1Value() {
        return preset1Value;
    }

    public void setPreset1Value(int preset1Value) {
        this.preset1Value = preset1Value;
    }

    public int getPreset2Value() {
        return preset2Value;
    }

    public void setPreset2Value(int preset2Value) {
        this.preset2Value = preset2Value;
    }

    public int getPreset3Value() {
        return preset3Value;
    }

    public void setPreset3Value(int preset3Value) {
        this.preset3Value = preset3Value;
    }

    public int getPreset4Value() {
        return preset4Value;
    }

    public void setPreset4Value(int preset4Value) {
        this.preset4Value = preset4Value;
    }

    public int getPreset5Value() {
        return preset5Value;
    }

    public void setPreset5Value(int preset5Value) {
        this.preset5Value = preset5Value;
    }

    /**
     * Disables and dims only the first button; a later updateStatus(true) enables it again.
     */
    public void disablePreset2700() {
        preset1.setEnabled(false);
        preset1.setAlpha(0.5f);
    }

    /**
     * Does the same for the fifth button, which a later updateStatus(true) also re-enables.
     */
    public void disablePreset5000() {
        preset5.setEnabled(false);
        preset5.setAlpha(0.5f);
    }
}
