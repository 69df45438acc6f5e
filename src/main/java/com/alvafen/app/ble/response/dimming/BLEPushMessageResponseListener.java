/*
 * Receives dimming and color push events, finds the target item in the session's current location
 * by the event's aviId, and updates that item's state. Dimming pushes go through the inherited
 * updateOperableItemDimState, which posts ReadDimmingEvent when something changed. Color pushes
 * are applied by the item's own colorUpdate, and ColorChangedEvent is posted only when that call
 * reports a change. Pushes whose aviId matches no item are dropped without effect.
 */
package com.alvafen.app.ble.response.dimming;

import android.util.Log;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.ble.response.event.ColorChangedEvent;
import com.alvafen.app.ble.response.event.ColorPushEvent;
import com.alvafen.app.ble.response.event.PushEvent;
import com.alvafen.app.ble.response.event.ReadDimmingNotificationEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.google.common.base.Optional;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean(scope = EBean.Scope.Singleton)
public class BLEPushMessageResponseListener extends ResponseListener {

    private static final String TAG = BLEPushMessageResponseListener.class.getSimpleName();

    /**
     * Null until the generated subclass's init_ assigns it, so the listener has to be obtained
     * through getInstance_.
     */
    @Bean
    protected AviOnSession session;

    public void onEvent(ReadDimmingNotificationEvent event) {
        updateDeviceStatus(event);
    }

    public void onEvent(ColorPushEvent event) {
        updateDeviceColorStatus(event);
    }

    /**
     * The lookup is keyed only by the event's aviId in the current location, and an absent
     * Optional means no matching item.
     */
    private Optional<OperableItem> fetchOperableItem(PushEvent event) {
        return session.getCurrentLocation().findOperableItem(event.getAviId());
    }

    private void updateDeviceStatus(ReadDimmingNotificationEvent event) {
        Optional<OperableItem> optional = fetchOperableItem(event);

        // The tag check is what makes the cast to Device valid, so operable items not tagged
        // DEVICE ignore dimming pushes.
        if (optional.isPresent() && Item.Tag.DEVICE.equals(optional.get().getTypeTag())) {
            updateOperableItemDimState((Device)optional.get(), event.getResponse().getDimming());
        }
    }

    private void updateDeviceColorStatus(ColorPushEvent event) {
        Optional<OperableItem> optional = fetchOperableItem(event);

        if (optional.isPresent())  {
            OperableItem operableItem = optional.get();
            // The && short-circuits, so colorUpdate runs only on color-capable items, and its true
            // result is the sole trigger for the event.
            if ((operableItem.supportColor()) &&
                    (operableItem.colorUpdate(event.getResponse()))) {
                Log.d(TAG, "Notify new color for aviId " + event.getAviId());
                eventManager.post(new ColorChangedEvent(event));
            }
        }
    }
}
