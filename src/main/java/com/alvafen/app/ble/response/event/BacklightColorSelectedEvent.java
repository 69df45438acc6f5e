package com.alvafen.app.ble.response.event;

import com.alvafen.event.Event;

/**
 * Backlight colour chosen for a controller: the colour value and its palette number. pushed tells
 * a colour reported by the controller (true) from one picked on the palette screen (false).
 */
public class BacklightColorSelectedEvent implements Event {

    private int color;

    private int number;

    private boolean pushed;

    public BacklightColorSelectedEvent(int color, int number, boolean pushed) {
        this.color = color;
        this.number = number;
        this.pushed = pushed;
    }

    public int getColor() {
        return color;
    }

    public int getNumber() {
        return number;
    }
}
