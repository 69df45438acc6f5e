package com.alvafen.app.ble.response.event;

import com.alvafen.event.Event;

/**
<<<<<<< HEAD
 * Backlight colour chosen for a controller: the colour value and its palette number. pushed tells
 * a colour reported by the controller (true) from one picked on the palette screen (false).
=======
 * Posted by PaletteActivity when a backlight colour is saved: the colour value, its number in the
 * palette, and whether it came from the device rather than from the palette.
>>>>>>> main
 */
public class BacklightColorSelectedEvent implements Event {

    private int color;
<<<<<<< HEAD

    private int number;

    private boolean pushed;

    public BacklightColorSelectedEvent(int color, int number, boolean pushed) {
        this.color = color;
        this.number = number;
        this.pushed = pushed;
=======
    private int number;
    private boolean remote;

    public BacklightColorSelectedEvent(int color, int number, boolean remote) {
        this.color = color;
        this.number = number;
        this.remote = remote;
>>>>>>> main
    }

    public int getColor() {
        return color;
    }

    public int getNumber() {
        return number;
    }
}
