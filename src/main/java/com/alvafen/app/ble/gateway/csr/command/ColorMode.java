/*
 * Maps each colour mode to the byte the device uses for it; the codes do not follow declaration
 * order, since WHITE is 0x01 and RGB is 0x00.
 */
package com.alvafen.app.ble.gateway.csr.command;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;

import java.util.Arrays;

public enum ColorMode
{

    WHITE((byte) 0x01),

    RGB((byte) 0x00),

    HSL((byte) 0x02),

    RGBW((byte) 0x03);

    private byte mode;

    ColorMode(byte mode) {
        this.mode = mode;
    }

    public byte getMode() {
        return mode;
    }

    /**
     * Searches all values in turn; a byte with no match, such as 0x04, returns null.
     */
    public static ColorMode fromMode(final byte mode) {
        return FluentIterable.from(Arrays.asList(values())).firstMatch(new Predicate<ColorMode>() {

            @Override
            public boolean apply(ColorMode colorMode) {
                return colorMode.mode == mode;
            }

        }).orNull();
    }
}
