/*
 * Holds five sensor settings, two timer values, a sensitivity and two dimming values, which are
 * gathered through the nested builder and copied into the response's own fields. Callers chain the
 * builder's setters in any order and then call build; a setter left uncalled leaves its value at
 * zero. The response has only getters, so its values are fixed once it is built.
 */
package com.alvafen.app.ble.response;

public class SensorMessageResponse extends MessageResponse {

    /**
     * The timer values and the dimming values are kept as numbered pairs, each returned by its own
     * getter with no combining.
     */
    private int timerValue1;
    private int timerValue2;
    private int sensitivity;
    private int dimmingValue1;
    private int dimmingValue2;

    /**
     * Copies each int from the builder, so changing the builder afterwards does not alter this
     * response.
     */
    public SensorMessageResponse(SensorMessageBuilder builder) {

        timerValue1 = builder.timerValue1;
        timerValue2 = builder.timerValue2;
        sensitivity = builder.sensitivity;
        dimmingValue1 = builder.dimmingValue1;
        dimmingValue2 = builder.dimmingValue2;
    }

    public int getTimerValue1() {

        return timerValue1;
    }

    public int getTimerValue2() {

        return timerValue2;
    }

    public int getSensitivity() {

        return sensitivity;
    }

    public int getDimmingValue1() {

        return dimmingValue1;
    }

    public int getDimmingValue2() {

        return dimmingValue2;
    }

    /**
     * Each setter returns the same builder so calls chain, and build can be called again to get
     * another response from the current values.
     */
    public static class SensorMessageBuilder {

        private int timerValue1;
        private int timerValue2;
        private int sensitivity;
        private int dimmingValue1;
        private int dimmingValue2;

        public SensorMessageBuilder timerValue1(int timerValue1) {

            this.timerValue1 = timerValue1;
            return this;
        }

        public SensorMessageBuilder timerValue2(int timerValue2) {

            this.timerValue2 = timerValue2;
            return this;
        }

        public SensorMessageBuilder sensitivity(int sensitivity) {

            this.sensitivity = sensitivity;
            return this;
        }

        public SensorMessageBuilder dimmingValue1(int dimmingValue1) {

            this.dimmingValue1 = dimmingValue1;
            return this;
        }

        public SensorMessageBuilder dimmingValue2(int dimmingValue2) {

            this.dimmingValue2 = dimmingValue2;
            return this;
        }

        public SensorMessageResponse build() {

            return new SensorMessageResponse(this);
        }
    }
}
