/*
 * Callback receiving a chosen preset, as hue and saturation or as a stepped selection.
 */
package com.alvafen.app.device.details;

public interface OnChangeValueListener {
    void onPresetSelected(CompletePresetsView.COLOR_MODE mode, int hue, int saturation);

    void onPresetSelected(CompletePresetsView.COLOR_MODE mode, int index, int step, int numSteps, int red, int green);
}
