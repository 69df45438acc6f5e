/*
 * Reads an IPv4 address from payload bytes 3 to 6 and puts it, in dotted decimal form, in a
 * RabIPMessageResponse.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.RabIPMessageResponse;

import java.util.Locale;

public class RabIpResponseParser
        extends ResponseParser
{

    private String ip;

    public RabIpResponseParser(int deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        this.code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected void parse() {
        // Masking with 0xff turns each signed byte into a value from 0 to 255, so a byte of -64
        // becomes the octet 192.
        int[] ipBytes = {
                payload[3] & 0xff,
                payload[4] & 0xff,
                payload[5] & 0xff,
                payload[6] & 0xff};

        // Locale.US keeps the digits ASCII whatever the device locale is.
        ip = String.format(Locale.US, "%d.%d.%d.%d", ipBytes[0], ipBytes[1], ipBytes[2], ipBytes[3]);
    }

    @Override
    protected MessageResponse createResponse() {
        return new RabIPMessageResponse(ip);
    }
}
