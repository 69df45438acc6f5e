/*
 * Reads a count reply, taking the current count from payload byte 3 and the maximum from byte 4,
 * and always reports SUCCESS.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;

public class CountResponseParser
    extends ResponseParser
{

    private int count;
    private int max;

    public CountResponseParser(int deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        this.code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected void parse() {
        // Both bytes are widened without a 0xff mask, so they keep Java's signed byte range of
        // -128 to 127.
        count = payload[3];
        max = payload[4];
    }

    @Override
    protected MessageResponse createResponse() {
        return new CountMessageResponse(count, max);
    }

}
