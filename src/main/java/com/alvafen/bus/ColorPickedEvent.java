package com.alvafen.bus;

import com.alvafen.event.Event;

/**
 * A palette cell was tapped: its 1-based number and its colour.
 */
public class ColorPickedEvent implements Event {

    private int number;

    private int color;

    public ColorPickedEvent(int number, int color) {
        this.number = number;
        this.color = color;
    }

    public int getNumber() {
        return number;
    }

    public int getColor() {
        return color;
    }
}
