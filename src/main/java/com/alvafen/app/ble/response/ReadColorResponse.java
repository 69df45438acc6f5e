/*
 * Holds a colour read from a device in one of three forms: white by colour temperature, RGB or
 * RGBW. The constructor that is called sets the mode, and fields outside that form stay at zero.
 * The response can also become a colour push event that carries itself.
 */
package com.alvafen.app.ble.response;

import android.graphics.Color;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.response.event.ColorPushEvent;

public class ReadColorResponse extends MessageResponse implements PushMessageResponse<ColorPushEvent> {

    private ColorMode mode;
    private int kelvins;
    private int red;
    private int green;
    private int blue;
    private int white;

    /**
     * In white mode only kelvins is set; red, green and blue stay zero, so getColor gives opaque
     * black.
     */
    public ReadColorResponse(int kelvins) {

        this.mode = ColorMode.WHITE;
        this.kelvins = kelvins;
    }

    public ReadColorResponse(int red, int green, int blue) {

        this.mode = ColorMode.RGB;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    /**
     * In RGBW mode white is kept on its own, and getColor leaves it out.
     */
    public ReadColorResponse(int red, int green, int blue, int white) {

        this.mode = ColorMode.RGBW;
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.white = white;
    }

    public ColorMode getMode() {

        return mode;
    }

    public int getKelvins() {

        return kelvins;
    }

    public int getRed() {

        return red;
    }

    public int getGreen() {

        return green;
    }

    public int getBlue() {

        return blue;
    }

    public int getWhite() {

        return white;
    }

    /**
     * Packs red, green and blue into an Android colour int with full alpha; for example 255, 0, 0
     * gives opaque red.
     */
    public int getColor() {

        return Color.argb(255, getRed(), getGreen(), getBlue());
    }

    @Override
    public ColorPushEvent createEvent(int aviServiceID) {
        return new ColorPushEvent(aviServiceID, this);
    }
}
