package com.alvafen.app.ble.response.event;

import com.alvafen.event.Event;

/**
 * Posted by PaletteActivity when a backlight colour is saved: the colour value, its number in the
 * palette, and whether it came from the device rather than from the palette.
 */
public class BacklightColorSelectedEvent implements Event {

    private int color;
    private int number;
    private boolean remote;

    public BacklightColorSelectedEvent(int color, int number, boolean remote) {
        this.color = color;
        this.number = number;
        this.remote = remote;
    }

    public int getColor() {
        return color;
    }

    public int getNumber() {
        return number;
    }

    public boolean isRemote() {
        return remote;
    }
}
