/*
 * Holds a reply as an unparsed string, set once at construction.
 */
package com.alvafen.app.ble.response;

public class RawMessageResponse extends MessageResponse {

    private String raw;

    public RawMessageResponse(String raw) {

        this.raw = raw;
    }

    public String getRaw() {

        return raw;
    }
}
