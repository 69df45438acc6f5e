/*
 * Turns an acknowledgement payload into an AcknowledgeMessageResponse that carries the status code
 * the device reported.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;

public class AcknowledgeResponseParser
    extends ResponseParser {

    public AcknowledgeResponseParser(int deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
    }

    @Override
    protected void parse() {
        // Unlike most parsers here, the code is not preset to SUCCESS; it is read from byte 3 of
        // the payload.
        code = MessageResponseCode.fromCode(payload[3]);
    }

    @Override
    protected MessageResponse createResponse() {
        return new AcknowledgeMessageResponse(code);
    }

}
