/*
 * Push event tying a Wi-Fi scan response to the aviId of the device that reported it.
 */
package com.alvafen.app.ble.response.event;

import com.alvafen.app.ble.response.WifiScanMessageResponse;

public class WifiScanPushEvent extends PushEvent<WifiScanMessageResponse> {

    public WifiScanPushEvent(int aviId, WifiScanMessageResponse response) {
        super(aviId, response);
    }

}
