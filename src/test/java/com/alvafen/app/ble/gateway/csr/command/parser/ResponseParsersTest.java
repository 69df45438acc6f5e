/*
 * Builds raw device replies with reply and feeds them to each response parser's constructor. It
 * then checks the response the parser produces, its status code, its request key and whether the
 * reply must be checked against a known device. Every parser gets the device address, the verb and
 * noun, and the bytes, and most tests cast its response field to the matching response type. The
 * last tests cover streamed Wi-Fi scan chunks, fallbacks for unknown status bytes and a truncated
 * reply.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvafen.app.ble.gateway.csr.command.CSRMessage;
import com.alvafen.app.ble.gateway.csr.command.ColorMode;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.CountMessageResponse;
import com.alvafen.app.ble.response.FirmwareVersionMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PingMessageResponse;
import com.alvafen.app.ble.response.ReadColorResponse;
import com.alvafen.app.ble.response.ReadDateMessageResponse;
import com.alvafen.app.ble.response.ReadTableMessageResponse;
import com.alvafen.app.ble.response.ReadTimeMessageResponse;
import com.alvafen.app.ble.response.WakeUpMessageResponse;
import com.alvafen.app.ble.response.dimming.ReadDimMessageResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Replies as a device sends them: verb, noun, message id, then the data.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsersTest {

    private static final int DEVICE = 0x8081;

    /**
     * The header takes three bytes, then each int is cast to a byte, which keeps its low eight
     * bits. 0xFF is stored as -1, and the dimming test still expects 255, so that parser reads the
     * byte as unsigned.
     */
    private static byte[] reply(Verb verb, Noun noun, int messageId, int... data) {
        byte[] payload = new byte[3 + data.length];
        payload[0] = verb.getCode();
        payload[1] = noun.getCode();
        payload[2] = (byte) messageId;
        for (int i = 0; i < data.length; i++) {
            payload[3 + i] = (byte) data[i];
        }
        return payload;
    }

    @Test
    public void acknowledgeCarriesTheStatusByteAndMatchesItsRequestKey() {
        AcknowledgeResponseParser ok = new AcknowledgeResponseParser(DEVICE, Verb.WRITE, Noun.DIMMING, reply(Verb.WRITE, Noun.DIMMING, 7, 0x01));
        assertEquals(MessageResponseCode.SUCCESS, ((AcknowledgeMessageResponse) ok.response).getCode());
        // The key is built from the verb, noun and message id 7 the reply carries, the same triple
        // a matching request would use.
        assertEquals(CSRMessage.generateKey(Verb.WRITE, Noun.DIMMING, 7), ok.getKey());

        // Status byte 0x02 maps to OUT_OF_MEMORY, where 0x01 above gave SUCCESS.
        AcknowledgeResponseParser full = new AcknowledgeResponseParser(DEVICE, Verb.INSERT, Noun.SCHEDULE_2, reply(Verb.INSERT, Noun.SCHEDULE_2, 8, 0x02));
        assertEquals(MessageResponseCode.OUT_OF_MEMORY, full.getCode());
    }

    @Test
    public void pingGivesTheVersionAndWhetherDateAndTimeAreSet() {
        // After the header come the version bytes 2, 5, 9 and a flags byte 0x03.
        PingResponseParser parser = new PingResponseParser(DEVICE, Verb.PING, Noun.NONE, reply(Verb.PING, Noun.NONE, 1, 2, 5, 9, 0x03));
        PingMessageResponse ping = (PingMessageResponse) parser.response;
        assertEquals("2.5.9", ping.toString());
        assertEquals(PingMessageResponse.PingFlags.DATE_TIME_SET, ping.getFlags());
        // Pings must be checked against a known device, unlike the dimming and Rab status pushes
        // below.
        assertTrue(parser.shouldValidateExistence());

        PingMessageResponse noClock = (PingMessageResponse) new PingResponseParser(DEVICE, Verb.PING, Noun.NONE, reply(Verb.PING, Noun.NONE, 1, 2, 5, 9, 0x01)).response;
        // Flags 0x01 give DATE_SET instead of DATE_TIME_SET.
        assertEquals(PingMessageResponse.PingFlags.DATE_SET, noClock.getFlags());
    }

    @Test
    public void dimmingAndColourReplies() {
        ReadDimResponseParser dim = new ReadDimResponseParser(DEVICE, Verb.PUSH, Noun.DIMMING, reply(Verb.PUSH, Noun.DIMMING, 0, 0xFF));
        assertEquals(255, ((ReadDimMessageResponse) dim.response).getDimming());
        assertFalse(dim.shouldValidateExistence());

        // A mode byte, then red, green and blue; 0xC8 is 200.
        ReadColorResponse rgb = (ReadColorResponse) new ReadColorResponseParser(DEVICE, Verb.READ, Noun.COLOR,
                reply(Verb.READ, Noun.COLOR, 2, ColorMode.RGB.getMode(), 0xC8, 0x10, 0x20)).response;
        assertEquals(200, rgb.getRed());
        assertEquals(0x20, rgb.getBlue());

        // In white mode the next two bytes, high byte first, give the kelvins: 0x0A * 256 + 0xF0 =
        // 2560 + 240 = 2800.
        ReadColorResponse white = (ReadColorResponse) new ReadColorResponseParser(DEVICE, Verb.READ, Noun.COLOR,
                reply(Verb.READ, Noun.COLOR, 2, ColorMode.WHITE.getMode(), 0x0A, 0xF0)).response;
        assertEquals(2800, white.getKelvins());
    }

    @Test
    public void clockCountTableAndFirmwareReplies() {
        // Bytes 24, 5, 17 are expected to give year 2024, month 4 and day 17, so the month comes
        // back one lower than its byte.
        ReadDateMessageResponse date = (ReadDateMessageResponse) new ReadDateResponseParser(DEVICE, Verb.READ, Noun.DATE, reply(Verb.READ, Noun.DATE, 3, 24, 5, 17)).response;
        assertEquals(2024, date.getYear());
        assertEquals(4, date.getMonth());
        assertEquals(17, date.getDay());

        // Hour, minute and second are 21, 30 and 15; the two trailing zero bytes are not asserted.
        ReadTimeMessageResponse time = (ReadTimeMessageResponse) new ReadTimeResponseParser(DEVICE, Verb.READ, Noun.TIME, reply(Verb.READ, Noun.TIME, 4, 21, 30, 15, 0, 0)).response;
        assertEquals(21, time.getHour());
        assertEquals(30, time.getMinutes());
        assertEquals(15, time.getSeconds());

        // Count byte 3 and maximum byte 16.
        CountMessageResponse count = (CountMessageResponse) new CountResponseParser(DEVICE, Verb.COUNT, Noun.SCHEDULE_2, reply(Verb.COUNT, Noun.SCHEDULE_2, 5, 3, 16)).response;
        assertEquals(3, count.getCount());
        assertEquals(16, count.getMax());

        // Value2 and value3 are the bytes 0x12 and 0x34, so (0x12 << 8) + 0x34 = 0x1234. The
        // leading 33 and the trailing 0 are not asserted.
        ReadTableMessageResponse row = (ReadTableMessageResponse) new ReadTableResponseParser(DEVICE, Verb.READ, Noun.SCENES, reply(Verb.READ, Noun.SCENES, 6, 33, 1, 0x12, 0x34, 0)).response;
        assertEquals(1, row.getValue1());
        assertEquals(0x1234, (row.getValue2() << 8) + row.getValue3());

        // Data bytes 2, 0, 1, 4, 2 are expected to give version 1.4.2 and microcontroller id 2.
        FirmwareVersionMessageResponse firmware = (FirmwareVersionMessageResponse) new FirmwareVersionResponseParser(DEVICE, Verb.READ, Noun.FIRMWARE_VERSION,
                reply(Verb.READ, Noun.FIRMWARE_VERSION, 7, 2, 0, 1, 4, 2)).response;
        assertEquals("1.4.2", firmware.versionToString());
        assertEquals(2, firmware.getMicrocontrollerId());
    }

    @Test
    public void wakeUpAndRabStatusPushes() {
        // A wake-up has no message id: the version starts at the third byte.
        byte[] wakeUp = {Verb.PUSH.getCode(), Noun.WAKE_STATUS.getCode(), 1, 3, 0, 80, 1};
        // After the version come battery level 80 and a byte 1, which makes isBatteryAllowOTA
        // true.
        WakeUpMessageResponse awake = (WakeUpMessageResponse) new WakeUpPushResponseParser(DEVICE, Verb.PUSH, Noun.WAKE_STATUS, wakeUp).response;
        assertEquals("1.3.0", awake.toString());
        assertEquals(80, awake.getBatteryLevel());
        assertTrue(awake.isBatteryAllowOTA());

        RabStatusResponseParser connecting = new RabStatusResponseParser(DEVICE, Verb.PUSH, Noun.ASSOCIATED_WIFI_NETWORK_STATUS,
                reply(Verb.PUSH, Noun.ASSOCIATED_WIFI_NETWORK_STATUS, 0, 0xF0));
        // Status byte 0xF0 maps to CONNECTING, and this push needs no existence check.
        assertEquals(RabStatusResponseParser.BLERabStatus.CONNECTING, connecting.status);
        assertFalse(connecting.shouldValidateExistence());
    }

    @Test
    public void wifiScanGathersTheNetworksOfEveryStreamChunk() {
        // The first chunk has the full header, and its data hold the network named "home"; the
        // characters are cast to bytes by reply.
        WifiScanResponseParser scan = new WifiScanResponseParser(DEVICE, Verb.PUSH, Noun.WIFI_NETWORKS,
                reply(Verb.PUSH, Noun.WIFI_NETWORKS, 0, 4, 'h', 'o', 'm', 'e', 1, -50, 3));
        // A follow-up chunk has no header and is appended with 1 as its second argument. It adds
        // the second network, whose signal is -60.
        scan.appendNewData(new byte[]{3, 'a', 'b', 'c', 2, -60, 0}, 1);
        assertEquals(2, scan.getWifiList().size());
        assertEquals("home", scan.getWifiList().get(0).getName());
        assertEquals(-60, scan.getWifiList().get(1).getSignal());
    }

    @Test
    public void malformedRepliesFailOrFallBack() {
        // An unknown status or Rab state maps to UNKNOWN rather than failing.
        assertEquals(MessageResponseCode.UNKNOWN,
                new AcknowledgeResponseParser(DEVICE, Verb.WRITE, Noun.CONFIG, reply(Verb.WRITE, Noun.CONFIG, 9, 0x07)).getCode());
        assertEquals(RabStatusResponseParser.BLERabStatus.UNKNOWN,
                new RabStatusResponseParser(DEVICE, Verb.READ, Noun.ASSOCIATED_WIFI_NETWORK_STATUS, reply(Verb.READ, Noun.ASSOCIATED_WIFI_NETWORK_STATUS, 9, 0x42)).status);
        // A reply cut short of its data cannot be parsed at all.
        try {
            // Only two of the ping's four data bytes are present, so the constructor reads past
            // the end of the array and throws.
            new PingResponseParser(DEVICE, Verb.PING, Noun.NONE, reply(Verb.PING, Noun.NONE, 1, 2, 5));
            throw new AssertionError("a truncated ping was parsed");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }
}
