/*
 * Holds three backlight readings, a colour, a tone and a dimming value, which are gathered through
 * the nested builder and then copied into the response's own fields. Callers chain the builder's
 * setters in any order and finish with build; a setter left uncalled leaves that value at zero.
 */
package com.alvafen.app.ble.response;

public class CreeBacklightMessageResponse extends MessageResponse {

    private int backlightColor;
    private int tone;
    private int dimmingValue;

    /**
     * Copies each int from the builder, so later changes to the builder do not alter this
     * response.
     */
    public CreeBacklightMessageResponse(CreeBacklightMessageBuilder builder) {

        backlightColor = builder.backlightColor;
        tone = builder.tone;
        dimmingValue = builder.dimmingValue;
    }

    public int getBacklightColor() {

        return backlightColor;
    }

    public int getTone() {

        return tone;
    }

    public int getDimmingValue() {

        return dimmingValue;
    }

    /**
     * Each setter returns the same builder so calls chain, and build can be called again to get
     * another response from the current values.
     */
    public static class CreeBacklightMessageBuilder {

        private int backlightColor;
        private int tone;
        private int dimmingValue;

        public CreeBacklightMessageBuilder backlightColor(int backlightColor) {

            this.backlightColor = backlightColor;
            return this;
        }

        public CreeBacklightMessageBuilder tone(int tone) {

            this.tone = tone;
            return this;
        }

        public CreeBacklightMessageBuilder dimmingValue(int dimmingValue) {

            this.dimmingValue = dimmingValue;
            return this;
        }

        public CreeBacklightMessageResponse build() {

            return new CreeBacklightMessageResponse(this);
        }
    }
}
