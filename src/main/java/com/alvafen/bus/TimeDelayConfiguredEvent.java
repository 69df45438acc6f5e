/*
 * Carries a configured time delay as separate hour, minute and second fields. It also holds a
 * config type, a full-night flag and a setup flag, all set by its one constructor.
 */
package com.alvafen.bus;

import com.alvafen.app.device.details.TimeDelayConfigActivity;
import com.alvafen.event.Event;

public final class TimeDelayConfiguredEvent implements Event {

    private TimeDelayConfigActivity.ConfigType configType;
    private int hour;
    private int minute;
    private int second;

    /**
     * The constructor replaces both defaults. Only isSetup can change afterwards, through
     * setSetup, while fullNight stays read-only.
     */
    private boolean isSetup = true;
    private boolean fullNight = false;

    public TimeDelayConfiguredEvent(TimeDelayConfigActivity.ConfigType configType, int hour, int minute, int second, boolean fullNight, boolean isSetup) {
        this.hour = hour;
        this.minute = minute;
        this.second = second;
        this.configType = configType;
        this.isSetup = isSetup;
        this.fullNight = fullNight;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }


    public TimeDelayConfigActivity.ConfigType getConfigType() {
        return configType;
    }


    public boolean isSetup() {
        return isSetup;
    }

    public void setSetup(boolean setup) {
        isSetup = setup;
    }

    public boolean isFullNight() {
        return fullNight;
    }

}
