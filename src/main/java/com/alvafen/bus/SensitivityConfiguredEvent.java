/*
 * Carries a configured sensitivity value and a setup flag.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public final class SensitivityConfiguredEvent implements Event {

    private int value;

    /**
     * The constructor always overwrites the true default, and setSetup can change the flag later.
     */
    private boolean isSetup = true;

    public SensitivityConfiguredEvent(int value, boolean isSetup) {
        this.value = value;
        this.isSetup = isSetup;
    }

    public int getValue() {
        return value;
    }

    public boolean isSetup() {
        return isSetup;
    }

    public void setSetup(boolean isSetup) {
        this.isSetup = isSetup;
    }

}
