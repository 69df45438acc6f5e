/*
 * Shows a row of preset buttons for a product and turns a tap on one into a white, RGB or
 * hue-plus-CCT change. init stores the product and view model and applies the enabled state.
 * changeMode rebuilds the row from PresetManager. The addPreset variants build a Preset, wrap
 * custom ones in a RelativeLayout with a remove control, and insert each new button at the front
 * of presetContainer. Selection is exclusive: both paths that mark a button selected first clear
 * all others. The click handler reads the shared mode, deviceIsOn, itemViewModel and listener
 * fields at tap time, so these must be set before taps arrive.
 */
package com.alvafen.app.device.details;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alvafen.R;
import com.alvafen.app.common.ItemViewModel;
import com.alvafen.app.common.OperableItemDetailsViewModel;
import com.alvafen.app.common.PresetManager;
import com.alvafen.app.common.PromptDialog;
import com.alvafen.bus.OnPresetSelectedEvent;
import com.alvafen.domain.Preset;
import com.alvafen.domain.Product;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.ColorsUtils;
import com.alvafen.util.CustomSeekBar;
import com.alvafen.util.FontUtils;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.complete_presets_view)
public class CompletePresetsView extends LinearLayout implements Subscriber {

    /**
     * Receives preset selections. It is also cast to Activity to show the delete dialog, so when
     * custom presets exist it must be the hosting Activity.
     */
    OnChangeValueListener listener;

    public static final int PRESET_RGB_TOLERANCE = 10;
    public static final int PRESET_CCT_TOLERANCE = 100;

    @ViewById(R.id.presets_container)
    protected LinearLayout presetContainer;

    @Bean
    protected PresetManager presetManager;

    private ItemViewModel itemViewModel;
    private EventManager eventManager = new EventManager();
    /**
     * Set by updateStatus; while false, taps on presets are ignored entirely.
     */
    private boolean deviceIsOn;
    /**
     * Added to the kelvin value when a HUE_CCT preset computes its swatch. Only the nine-argument
     * addPreset sets it, and the value stays in place for later eight-argument calls.
     */
    private int cctOffset = 0;
    private COLOR_MODE mode = COLOR_MODE.WHITE;
    private Product product;

    public CompletePresetsView(Context context) {
        super(context);
    }

    public CompletePresetsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CompletePresetsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Stores the listener before delegating, so it is already in place when updateStatus runs.
     */
    public void init(final Product product, final OperableItemDetailsViewModel itemDetailsViewModel, boolean uiEnabled, OnChangeValueListener listener) {
        this.listener = listener;
        init(product, itemDetailsViewModel, uiEnabled);
    }

    public void init(final Product product, final ItemViewModel itemViewModel, boolean uiEnabled) {

        this.itemViewModel = itemViewModel;
        this.product = product;

        // Applies the flag to any buttons already in the container; the same flag gates later taps
        // through deviceIsOn.
        updateStatus(uiEnabled);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * The mode picks which branch a tap takes and also triggers a full rebuild of the row.
     */
    public void changeMode(final CompletePresetsView.COLOR_MODE colorMode) {
        mode = colorMode;
        setPresetColorForMode();
    }

    private void setPresetColorForMode() {

        // Clears every button, including custom ones added directly, before reloading. Because
        // each preset is inserted at index 0, the row ends up in reverse list order.
        presetContainer.removeAllViews();

        List<Preset> presets = presetManager.getPresetsForProduct(this.product);
        for (Preset preset : presets) {
            addPreset(preset.getColor(), preset);
        }
    }

    public void updateStatus(boolean uiEnabled) {
        deviceIsOn = uiEnabled;
        for (int i = 0; i < presetContainer.getChildCount(); i++) {
            // Children are either bare PresetButtons or RelativeLayouts whose first child is the
            // button; any other child type would fail the cast.
            if (presetContainer.getChildAt(i) instanceof PresetButton) {
                final PresetButton presetButton = (PresetButton) presetContainer.getChildAt(i);
                //View Colors preset button
                presetButton.setEnabled(uiEnabled);
                // Disabled buttons are dimmed to half opacity.
                presetButton.setAlpha(uiEnabled ? 1.f : 0.5f);
            } else {
                //Custom Preset button
                final PresetButton presetButton = (PresetButton) ((RelativeLayout) presetContainer.getChildAt(i)).getChildAt(0);
                presetButton.setEnabled(uiEnabled);
                presetButton.setAlpha(uiEnabled ? 1.f : 0.5f);
            }
        }
    }

    /**
     * Only buttons already in the row are changed, so call this after presets are added.
     */
    public void useRegularFont() {
        for (int i = 0; i < presetContainer.getChildCount(); i++) {
            final View child = presetContainer.getChildAt(i);
            // Custom presets are wrapped in a RelativeLayout
            final PresetButton presetButton = child instanceof PresetButton
                    ? (PresetButton) child
                    : (PresetButton) ((RelativeLayout) child).getChildAt(0);
            FontUtils.applyFont(presetButton.getPresetButton(), FontUtils.Fonts.REGULAR);
        }
    }

    /**
     * Clears every button first, so exactly one stays marked.
     */
    private void setPreset(PresetButton button) {
        hidePresetSelected();
        button.setPresetSelected(true);
    }

    private void hidePresetSelected() {
        int childCount = presetContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (presetContainer.getChildAt(i) instanceof PresetButton) {
                ((PresetButton) presetContainer.getChildAt(i)).setPresetSelected(false);
            } else {
                ((PresetButton) ((RelativeLayout) presetContainer.getChildAt(i)).getChildAt(0)).setPresetSelected(false);
            }
        }
    }

    /**
     * Stores cctOffset in the field, so it also applies to later eight-argument calls, then
     * delegates.
     */
    public void addPreset(int color, String name, COLOR_MODE colorMode, boolean isCustom, int _hue, int _kelvins, int _saturation, int cctOffset, int _dimming) {
        this.cctOffset = cctOffset;
        addPreset(color, name, colorMode, isCustom,  _hue, _kelvins, _saturation, _dimming);
    }

    public void addPreset(int color, String name, COLOR_MODE colorMode, boolean isCustom, int _hue, int _kelvins, int _saturation, int _dimming) {
        Preset preset;

        // WHITE passes the kelvin value as the color. COLOR keeps the caller's color. HUE_CCT
        // passes the white for kelvins plus cctOffset, the hue color and saturation / 100 to
        // ColorUtils.blendARGB, so saturation 25 becomes 0.25f.
        switch (colorMode) {
            case WHITE:
                preset = new Preset(isCustom, 0, name, 0, _kelvins, 0, 0, _dimming);
                color =  _kelvins;
                break;

            case COLOR:
                preset = new Preset(isCustom, 0, name, _hue, 0, 0, 0, _dimming);
                break;

            case HUE_CCT:
                preset = new Preset(isCustom, 0, name, _hue, _kelvins, 0, _saturation, _dimming);
                // With _kelvins 2700 and cctOffset 300, the white for 3000 is looked up;
                // saturation 0 gives pure white and 100 gives the pure hue color.
                color = ColorUtils.blendARGB(Color.parseColor(CustomSeekBar.getColorWhite(_kelvins + cctOffset))
                        , ColorsUtils.colorFromHue(_hue), _saturation / 100.f);

                break;
            default:
                // Reached only by a mode not listed above; the swatch color and all values other
                // than dimming are zero.
                preset = new Preset(isCustom, 0, name, 0, 0, 0, 0, _dimming);
                color = 0;
                break;
        }

        addPreset(color, preset);
    }

    public void addPreset(int color, final Preset preset) {
        final PresetButton newPreset = PresetButton.getNewPreset(getContext(), color, preset);

        newPreset.getPresetButton().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // While the device is off, nothing happens, not even a selection change.
                if (!deviceIsOn) {return;}

                setPreset(newPreset);

                // Without a view model the selection still shows, but nothing is applied or
                // reported.
                if (itemViewModel == null) {return;}

                // The branch follows the view's current mode, not the mode the preset was built
                // with. HUE_CCT only notifies the listener, while WHITE and COLOR first push the
                // value into itemViewModel.
                if (mode.equals(COLOR_MODE.HUE_CCT)) {
                    if (listener != null) {listener.onPresetSelected(mode, newPreset.getWhiteValuePreset(), preset.getColor(), preset.getKelvins(), preset.getSaturation(), preset.getDimming());}
                } else if (mode.equals(COLOR_MODE.WHITE)) {
                    itemViewModel.setWhite(newPreset.getWhiteValuePreset());
                    if (listener != null) {listener.onPresetSelected(mode, newPreset.getWhiteValuePreset(), preset.getDimming());}
                } else {
                    itemViewModel.setRGB(newPreset.getPresetColorSelected());
                    if (listener != null) {listener.onPresetSelected(mode, newPreset.getColorValuePreset(), preset.getDimming());}
                }
            }
        });

        // Custom presets get a wrapper that holds the remove control with the button. This wrapper
        // shape is what updateStatus, useRegularFont and hidePresetSelected expect.
        if (preset.isCustomPreset()) {
            final RelativeLayout customPresetButtonContainer = new RelativeLayout(getContext());
            customPresetButtonContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));

            newPreset.setRemoveVisible();
            newPreset.getRemoveButton().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Removes the wrapper and its button from the row; nothing
                                    // else is changed here.
                                    presetContainer.removeView(customPresetButtonContainer);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

                    PromptDialog dialog = new PromptDialog();
                    dialog.configurePositiveNegative(dialogClickListener, preset.getName(), R.string.delete_preset, R.string.delete, R.string.cancel);
                    // Casts listener to Activity. A null listener or one that is not an Activity
                    // throws at this point.
                    dialog.show(((Activity) listener).getFragmentManager(), "TAG");
                }
            });

            // A newly added custom preset becomes the selected one.
            hidePresetSelected();
            newPreset.setPresetSelected(true);

            customPresetButtonContainer.addView(newPreset);
            // Index 0 puts the newest preset first in the row.
            presetContainer.addView(customPresetButtonContainer, 0);

        } else {
            presetContainer.addView(newPreset, 0);
        }

        invalidate();
    }

    public void hideSelection(){
        hidePresetSelected();
    }

    /**
     * Any OnPresetSelectedEvent clears the selection in this row; the event's contents are
     * ignored.
     */
    public void onEvent(OnPresetSelectedEvent presetSelectedEvent) {
        hidePresetSelected();
    }

    public enum COLOR_MODE {
        WHITE("white"),
        COLOR("color"),
        HUE_CCT("hue_cct");

        String description;

        COLOR_MODE(String description) {
            this.description = description;
        }

        /**
         * Matches case-insensitively against the descriptions and returns null when none matches.
         * For example, "HUE_CCT" gives HUE_CCT, while "hue-cct" gives null.
         */
        public static COLOR_MODE fromDescription(final String description) {
            return FluentIterable.from(Arrays.asList(COLOR_MODE.values()))
                    .firstMatch(new Predicate<COLOR_MODE>() {
                        @Override
                        public boolean apply(COLOR_MODE colorMode) {
                            return colorMode.description.equalsIgnoreCase(description);
                        }
                    })
                    .orNull();
        }
    }


}
