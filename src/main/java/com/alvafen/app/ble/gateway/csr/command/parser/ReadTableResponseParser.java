/*
 * Turns a table-read reply into a ReadTableMessageResponse. The base constructor calls parse,
 * which copies payload bytes 3 to 7 into a key and four values, and then createResponse wraps
 * them.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.ReadTableMessageResponse;

public class ReadTableResponseParser extends ResponseParser {

    private int key;
    private int value1;
    private int value2;
    private int value3;
    private int value4;

    public ReadTableResponseParser(int deviceId, Verb verb, Noun noun, byte[] data) {
        super(deviceId, verb, noun, data);
        // This runs after the base constructor has already parsed and built the response, and it
        // replaces the base's FAIL default.
        code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected void parse() {
        key = payload[3];
        value1 = payload[4];
        value2 = payload[5];
        value3 = payload[6];
        value4 = payload[7];
    }

    @Override
    protected MessageResponse createResponse() {
        return new ReadTableMessageResponse(key, value1, value2, value3, value4);
    }

}
