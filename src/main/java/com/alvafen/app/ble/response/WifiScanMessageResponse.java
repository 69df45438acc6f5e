/*
 * Holds a batch of scanned networks and a flag for whether the scan has finished, and can become a
 * scan push event that carries itself.
 */
package com.alvafen.app.ble.response;

import com.alvafen.app.ble.response.event.WifiScanPushEvent;

import java.util.List;

public class WifiScanMessageResponse extends MessageResponse implements PushMessageResponse<WifiScanPushEvent> {

    private List<Wifi> wifiList;
    private boolean wifisCompleted;

    public boolean isWifisCompleted() {
        return wifisCompleted;
    }

    public WifiScanMessageResponse(List<Wifi> wifiList, boolean wifisCompleted) {
        // Keeps a reference to the caller's list, so later changes to that list show through
        // getWifiList.
        this.wifiList = wifiList;
        this.wifisCompleted = wifisCompleted;
    }

    public List<Wifi> getWifiList() {

        return wifiList;
    }

    @Override
    public WifiScanPushEvent createEvent(int aviServiceID) {
        return new WifiScanPushEvent(aviServiceID, this);
    }
}
