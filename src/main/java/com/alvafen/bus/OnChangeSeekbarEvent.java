/*
 * Carries a single int color, set at construction and returned by getColor().
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public class OnChangeSeekbarEvent implements Event {

    private int color;

    public OnChangeSeekbarEvent(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

}
