/*
 * Holds an IP address as a plain string, set once at construction.
 */
package com.alvafen.app.ble.response;

public class RabIPMessageResponse extends MessageResponse {

    private String ip;

    public RabIPMessageResponse(String ip) {

        this.ip = ip;
    }

    public String getIp() {

        return ip;
    }
}
