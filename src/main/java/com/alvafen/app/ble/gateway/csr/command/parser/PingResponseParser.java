/*
 * Decodes a ping reply into a PingMessageResponse that holds a three-part version number and a
 * flags byte, with the result code fixed at SUCCESS.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;

public class PingResponseParser
        extends ResponseParser
{

    private int major;
    private int minor;
    private int patch;
    private int flags;

    public PingResponseParser(int deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        this.code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected void parse() {
        // Four bytes in a row from index 3 give major, minor, patch and then flags, each widened
        // as a signed byte.
        major = payload[3];
        minor = payload[4];
        patch = payload[5];
        flags = payload[6];
    }

    @Override
    protected MessageResponse createResponse() {
        return new PingMessageResponse(major, minor, patch, flags);
    }
}
