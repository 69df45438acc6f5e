/*
 * Carries a configured level as a config type, an integer value and a setup flag.
 */
package com.alvafen.bus;

import com.alvafen.app.device.details.LevelConfigActivity;
import com.alvafen.event.Event;

public final class LevelConfiguredEvent implements Event {

    private LevelConfigActivity.ConfigType configType;
    private int value;

    /**
     * Defaults to true, but the constructor always overwrites it. setSetup lets a receiver change
     * it after creation, so it is the only mutable field.
     */
    private boolean isSetup = true;

    public LevelConfiguredEvent(LevelConfigActivity.ConfigType configType, int value, boolean isSetup) {

        this.isSetup = isSetup;
        this.configType = configType;
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public LevelConfigActivity.ConfigType getConfigType() {
        return configType;
    }


    public boolean isSetup() {
        return isSetup;
    }

    public void setSetup(boolean setup) {
        isSetup = setup;
    }

}
