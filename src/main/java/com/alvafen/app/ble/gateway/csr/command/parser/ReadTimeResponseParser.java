/*
 * Turns a time-read reply into a ReadTimeMessageResponse, using payload bytes 3 to 7, which parse
 * reads while the base constructor is still running.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;

public class ReadTimeResponseParser extends ResponseParser {

    private int hour;
    private int minutes;
    private int seconds;
    private int timeZone;
    private int timeZoneSign;

    public ReadTimeResponseParser(int deviceId, Verb verb, Noun noun, byte[] data) {
        super(deviceId, verb, noun, data);
        code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected void parse() {
        // Java bytes are signed, so a raw 0xF0 becomes -16 here, and the payload must hold at
        // least 8 bytes.
        hour = payload[3];
        minutes = payload[4];
        seconds = payload[5];
        // On the wire the sign byte comes before the zone byte, but the response constructor takes
        // timeZone before timeZoneSign.
        timeZoneSign = payload[6];
        timeZone = payload[7];
    }

    @Override
    protected MessageResponse createResponse() {
        return new ReadTimeMessageResponse(hour, minutes, seconds, timeZone, timeZoneSign);
    }
}
