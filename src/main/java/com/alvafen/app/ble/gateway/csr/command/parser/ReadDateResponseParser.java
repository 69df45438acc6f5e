/*
 * Reads a date reply whose year, month and day are in payload bytes 3, 4 and 5, and returns them
 * in a ReadDateMessageResponse with SUCCESS.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.ReadDateMessageResponse;

public class ReadDateResponseParser
    extends ResponseParser {

    private int year;
    private int month;
    private int day;

    public ReadDateResponseParser(int deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        this.code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected void parse() {
        // Each byte is used as it is, with no offset or century added, so a year byte of 24 gives
        // year 24.
        year = payload[3];
        month = payload[4];
        day = payload[5];
    }

    @Override
    protected MessageResponse createResponse() {
        return new ReadDateMessageResponse(year, month, day);
    }
}
