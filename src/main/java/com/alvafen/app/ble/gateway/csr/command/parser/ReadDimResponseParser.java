/*
 * Reads a dim level that can arrive as a push or as a reply, giving a ReadDimMessageResponse for
 * the device with the level from payload byte 3.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.dimming.ReadDimMessageResponse;

public class ReadDimResponseParser
        extends PushParser<ReadDimMessageResponse>
{

    private int dimming;

    public ReadDimResponseParser(int deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        this.code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected void parse() {
        // Masked so the level reads from 0 to 255 and does not turn negative above 0x7F.
        dimming = payload[3] & 0xff;
    }

    @Override
    protected MessageResponse createResponse() {
        // Returns the notification response, so the reply and the pushed event come from the same
        // kind of object.
        return createNotificationResponse();
    }

    @Override
    protected ReadDimMessageResponse createNotificationResponse() {
        return new ReadDimMessageResponse(deviceId, dimming);
    }

}
