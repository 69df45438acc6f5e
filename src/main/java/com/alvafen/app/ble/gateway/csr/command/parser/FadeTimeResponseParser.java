/*
 * Reads a fade time reply in which byte 3 holds the fade in tenths of a second; parse scales it to
 * milliseconds for a FadeTimeMessageResponse tied to the device id.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.dimming.FadeTimeMessageResponse;

public class FadeTimeResponseParser
        extends ResponseParser
{

    private int fadeTimeInMillis;
    private int deviceId;

    public FadeTimeResponseParser(int deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        // Kept here so createResponse can pass the device id on.
        this.deviceId = deviceId;
        this.code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected void parse() {
        fadeTimeInMillis = payload[3];

        // convert this to milliseconds
        fadeTimeInMillis *= 100;
    }

    @Override
    protected MessageResponse createResponse() {
        return new FadeTimeMessageResponse(deviceId, fadeTimeInMillis);
    }
}
