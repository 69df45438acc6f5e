/*
 * Holds a color, a preset or a seekbar, depending on which constructor was used. The fields not
 * set keep their defaults, so getPreset and getCustomSeekbar return null and getColor returns 0.
 * The no-argument constructor leaves all three at their defaults.
 */
package com.alvafen.bus;

import com.alvafen.domain.Preset;
import com.alvafen.event.Event;
import com.alvafen.util.CustomSeekBar;

public final class OnPresetSelectedEvent implements Event {


    private int color;

    private CustomSeekBar seekbar;

    private Preset preset;

    public OnPresetSelectedEvent() {
    }

    public OnPresetSelectedEvent(int color) {
        this.color = color;
    }

    public OnPresetSelectedEvent(Preset preset)
    {
        this.preset = preset;
    }

    public OnPresetSelectedEvent(CustomSeekBar seekbar) {
        this.seekbar = seekbar;
    }

    public Preset getPreset() {
        return this.preset;
    }

    public CustomSeekBar getCustomSeekbar() {
        return this.seekbar;
    }

    public int getColor() {
        return color;
    }
}
