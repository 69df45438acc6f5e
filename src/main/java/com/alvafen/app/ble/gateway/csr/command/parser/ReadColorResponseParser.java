/*
 * Decodes a colour reading that can arrive as a push. parse reads only the mode byte, and
 * createNotificationResponse reads the remaining bytes in the layout that mode calls for, giving
 * an RGB, RGBW or colour-temperature response.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.ReadColorResponse;

import java.math.BigInteger;
import java.util.Arrays;

public class ReadColorResponseParser
        extends PushParser<ReadColorResponse>
{

    private ColorMode mode;

    public ReadColorResponseParser(int deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        this.code = MessageResponseCode.SUCCESS;
    }

    private int red;
    private int green;
    private int blue;
    private int white;

    private int kelvins;

    @Override
    protected void parse() {
        mode = ColorMode.fromMode(payload[3]);
    }

    @Override
    protected ReadColorResponse createNotificationResponse() {
        ReadColorResponse response;
        if (ColorMode.RGB.equals(mode)) {
            // Channels come from bytes 4 to 6, masked to 0 to 255; RGBW adds white from byte 7.
            red = payload[4] & 0xff;
            green = payload[5] & 0xff;
            blue = payload[6] & 0xff;

            response = new ReadColorResponse(red, green, blue);
        } else if (ColorMode.RGBW.equals(mode)) {
            red = payload[4] & 0xff;
            green = payload[5] & 0xff;
            blue = payload[6] & 0xff;
            white = payload[7] & 0xff;

            response = new ReadColorResponse(red, green, blue, white);
        } else {
            // Every other case, including WHITE, HSL and an unknown mode that left mode null,
            // reads bytes 4 and 5 as a signed big-endian number; for example, 0x0A 0x8C gives
            // 2700.
            byte[] colorTemp = Arrays.copyOfRange(payload, 4, 6);
            kelvins = new BigInteger(colorTemp).intValue();

            response = new ReadColorResponse(kelvins);
        }

        return response;
    }
}
