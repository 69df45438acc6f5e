/*
 * Parses a wake-up push into a WakeUpMessageResponse holding three version numbers and two battery
 * fields, taken from payload bytes 2 to 6.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.WakeUpMessageResponse;

public class WakeUpPushResponseParser extends PushParser<WakeUpMessageResponse> {

    private int major;
    private int minor;
    private int patch;
    private int batteryLevel;
    private int batteryAllowOTA;

    public WakeUpPushResponseParser(int deviceId, Verb verb, Noun noun, byte[] data) {
        super(deviceId, verb, noun, data);
        code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected void parse() {
        // The base constructor also stores byte 2 as messageId, and here the same byte is read as
        // the major version.
        major = payload[2];
        minor = payload[3];
        patch = payload[4];
        batteryLevel = payload[5];
        batteryAllowOTA = payload[6];
    }

    @Override
    protected WakeUpMessageResponse createNotificationResponse() {
        return new WakeUpMessageResponse(major, minor, patch, batteryLevel, batteryAllowOTA);
    }
}
