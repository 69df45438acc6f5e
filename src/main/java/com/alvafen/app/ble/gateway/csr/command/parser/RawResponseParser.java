/*
 * Leaves a reply undecoded: the whole payload is turned into a hex string and returned in a
 * RawMessageResponse with a SUCCESS code.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.RawMessageResponse;
import com.alvafen.util.DataUtils;

public class RawResponseParser
        extends ResponseParser
{

    String rawData;

    public RawResponseParser(int deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        this.code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected void parse() {
        // Unlike the typed parsers, this does not start at byte 3, so no part of the payload is
        // skipped.
        rawData = DataUtils.bytesToHex(payload);
    }

    @Override
    protected MessageResponse createResponse() {
        return new RawMessageResponse(rawData);
    }
}
