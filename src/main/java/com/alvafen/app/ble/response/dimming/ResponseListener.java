/*
 * Base listener that owns an EventManager. start registers the listener with it and stop
 * unregisters it. Two shared routines apply a reported dimming value or color reading to an
 * OperableItem, then post ReadDimmingEvent or ColorChangedEvent through the same manager.
 */
package com.alvafen.app.ble.response.dimming;

import android.util.Log;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.app.ble.response.event.ColorChangedEvent;
import com.alvafen.app.ble.response.event.ColorPushEvent;
import com.alvafen.app.ble.response.event.ReadDimmingEvent;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.ColorsUtils;

/**
 * The Class ResponseListener.
 */
public abstract class ResponseListener implements Subscriber {

    private static final String TAG = ResponseListener.class.getSimpleName();

    /**
     * Subclasses post through this manager as well, for example BLEPushMessageResponseListener for
     * ColorChangedEvent.
     */
    protected EventManager eventManager = new EventManager();

    public void start() {
        eventManager.register(this);
    }

    public void stop() {
        eventManager.unregister(this);
    }

    /**
     * This method is called when a response is received.
     *
     * @param item the operable item
     * @param dimmingValue the dimming value
     */
    protected void updateOperableItemDimState(OperableItem item, int dimmingValue) {
        // Stays false unless the item's state actually changes, so a repeated identical report
        // posts nothing.
        boolean eventToLaunch = false;
        if (item.supportDim()) {
            int newValue = dimmingValue;
            // Worked cases: on at 40 with value 40 does nothing; on at 40 with value 70 calls
            // dim(70) and posts; off with value 0 does nothing; off with value 30 calls dim(30)
            // and posts.
            if (((item.isOn()) && (item.dim() != newValue)) || ((item.isOff()) && (newValue > 0))) {
                eventToLaunch = true;
                item.dim(newValue);
            }
        } else if ((item.supportPower())) {
            if (((item.isOn()) && (dimmingValue == 0)) || ((item.isOff()) && (dimmingValue > 0))) {
                eventToLaunch = true;
                item.power(dimmingValue > 0);
            }
        }
        if (eventToLaunch) {
            Log.d(TAG, "Notify new dimming for aviId " + item.getAviId());
            eventManager.post(new ReadDimmingEvent(item));
        }
    }

    /**
     * This method is called when a response is received.
     *
     * @param item the operable item
     * @param readColorResponse the read color response
     */
    protected void updateOperableItemColorState(OperableItem item, ReadColorResponse readColorResponse) {
        boolean eventToLaunch = false;

        // WHITE is honored only for white-capable items. A WHITE reading on an RGB-only item falls
        // through and is stored as an RGB hue. Any supported branch posts, even when the values
        // are unchanged.
        if (item.supportWhite() && ColorMode.WHITE.equals(readColorResponse.getMode())) {
            eventToLaunch = true;
            item.colorMode(ColorMode.WHITE);
            // The same color field holds kelvins in white mode and a hue in RGB or RGBW mode.
            item.color(readColorResponse.getKelvins());
        } else if ((item.supportRGB())) {
            eventToLaunch = true;
            item.colorMode(ColorMode.RGB);
            item.color(ColorsUtils.hueFromColor(readColorResponse.getColor()));
        } else if ((item.supportRGBW())) {
            eventToLaunch = true;
            item.colorMode(ColorMode.RGBW);
            item.color(ColorsUtils.hueFromColor(readColorResponse.getColor()));
        }

        if (eventToLaunch) {
            Log.d(TAG, "Notify new color for aviId " + item.getAviId());
            // A fresh ColorPushEvent is wrapped so that subscribers get the same event type the
            // BLE push path posts.
            eventManager.post(new ColorChangedEvent(new ColorPushEvent(item.getAviId(), readColorResponse)));
        }
    }

}
