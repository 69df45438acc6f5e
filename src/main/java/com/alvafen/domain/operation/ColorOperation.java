/*
 * Colour operation whose value range depends on colorMode: 0 to 360 in RGB and RGBW, and 2700 to
 * 6500 otherwise. It is refreshed from a ReadColorResponse through update. A local set on a group
 * switches each member device to the matching mode before sending the value.
 */
package com.alvafen.domain.operation;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.domain.Device;
import com.alvafen.domain.OperableItem;
import com.alvafen.util.ColorsUtils;
import com.google.gson.annotations.Expose;

public class ColorOperation extends  BoundedOperation{
    /**
     * White channel level kept alongside the RGBW value; update fills it from the response without
     * clamping.
     */
    @Expose
    protected int whiteRGBWValue;

    @Expose
    protected ColorMode colorMode;

    public ColorOperation( OperableItem operableItem, ColorMode mode ) {
        super(OperationType.COLOR, operableItem);
        colorMode = mode;
        // Assigned directly, so it is not clamped, not pushed to group members and no change is
        // notified.
        this.value = defaultValue(mode);
    }

    public boolean update(ReadColorResponse response){
        boolean modeChanged = !colorMode.equals(response.getMode());
        int beforeValue = value;
        // The mode is switched before set so that the clamp below uses the new mode's range.
        colorMode = response.getMode();
        // In HSL and any unlisted mode the non-RGB range applies, so set(0) and set(-1) both store
        // 2700. These set calls are local, so a group also pushes the value to its members.
        if (colorMode.equals(ColorMode.WHITE)){
            set(response.getKelvins());
        } else if (colorMode.equals(ColorMode.RGB)){
            set(ColorsUtils.hueFromColor(response.getColor()).intValue());
        } else if (colorMode.equals(ColorMode.HSL)){
            set(0);
        } else if (colorMode.equals(ColorMode.RGBW)){
            set(ColorsUtils.hueFromColor(response.getColor()).intValue());
            setWhiteRGBWValue(response.getWhite());
        }else{
            set(-1);
        }
        // True when the mode or the clamped stored value differs from what it was before the call.
        return modeChanged | (value != beforeValue);
    }

    public void setColorMode( ColorMode colorMode ) {
        this.colorMode = colorMode;
    }

    public static int defaultValue(ColorMode colorMode) {
        switch(colorMode) {
            case WHITE:
                return 4600;
            case HSL:
            case RGB:
            case RGBW:
                return 180;
            default:
                return 0;
        }
    }

    public boolean isColorModeWhite() {
        return ColorMode.WHITE.equals(colorMode);
    }

    public boolean isColorModeRGB() {
        return ColorMode.RGB.equals(colorMode);
    }

    public boolean isColorModeRGBW() {
        return ColorMode.RGBW.equals(colorMode);
    }

    @Override
    public int getMin() {
        if ( isColorModeRGB() || isColorModeRGBW()) {
            return 0;
        } else {
            return 2700;
        }
    }

    @Override
    public int getMax() {
        if ( isColorModeRGB() || isColorModeRGBW()) {
            return 360;
        } else {
            return 6500;
        }
    }

    /**
     * A device gets the mode switch only if it supports this operation's mode, but the value is
     * sent to every device regardless.
     */
    @Override
    protected void setValueToGroupMember(Device device, int value) {
        if (device.supportRGB() && isColorModeRGB()) {
            device.colorMode(ColorMode.RGB);
        }  else if (device.supportRGBW() && isColorModeRGBW()) {
            device.colorMode(ColorMode.RGBW);
        } else if (device.supportWhite() && isColorModeWhite()) {
            device.colorMode(ColorMode.WHITE);
        }

        device.color(value);
    }

    public void setWhiteRGBWValue(int whiteRGBWValue) {
        this.whiteRGBWValue = whiteRGBWValue;
    }

    public int getWhiteRGBWValue() {
        return whiteRGBWValue;
    }

    public ColorMode getColorMode()
    {
        return colorMode;
    }

}
