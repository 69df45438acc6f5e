/*
 * Decodes a firmware version payload that can arrive as a push, giving a
 * FirmwareVersionMessageResponse that serves both as the reply and as the source of the posted
 * event.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.FirmwareVersionMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;

public class FirmwareVersionResponseParser
        extends PushParser<FirmwareVersionMessageResponse>
{

    private int major;
    private int minor;
    private int patch;
    private int microcontrollerId;

    public FirmwareVersionResponseParser(int deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        this.code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected void parse() {
        // Byte 3 identifies the microcontroller and bytes 5 to 7 hold major, minor and patch; byte
        // 4 is not read.
        microcontrollerId = payload[3];
        major = payload[5];
        minor = payload[6];
        patch = payload[7];
    }

    @Override
    protected FirmwareVersionMessageResponse createNotificationResponse() {
        return new FirmwareVersionMessageResponse(major, minor, patch, microcontrollerId);
    }
}
