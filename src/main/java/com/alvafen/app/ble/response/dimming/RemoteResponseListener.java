/*
 * Applies dimming and color notifications that already carry their OperableItem, so no session
 * lookup is needed. It forwards to the shared ResponseListener update methods, which post
 * ReadDimmingEvent or ColorChangedEvent on change.
 */
package com.alvafen.app.ble.response.dimming;

import com.alvafen.app.ble.response.event.ColorRemoteNotificationEvent;
import com.alvafen.app.ble.response.event.DimmingRemoteNotificationEvent;

import org.androidannotations.annotations.EBean;

/**
 * The Class RemoteResponseListener.
 */

@EBean(scope = EBean.Scope.Singleton)
public class RemoteResponseListener extends ResponseListener {

    private static final String TAG = RemoteResponseListener.class.getSimpleName();

    public void onEvent(DimmingRemoteNotificationEvent event) {
        // A null item is skipped because both update methods dereference it right away.
        if (event.getOperableItem() != null) {
            updateOperableItemDimState(event.getOperableItem(), event.getDimmingValue());
        }
    }

    public void onEvent(ColorRemoteNotificationEvent event)  {
        if (event.getOperableItem() != null) {
            updateOperableItemColorState(event.getOperableItem(), event.getReadColorResponse());
        }
    }
}
