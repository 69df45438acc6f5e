/*
 * Collects Wi-Fi networks from a scan reply that may arrive in several numbered chunks. The bytes
 * after the 3-byte header, plus each accepted chunk, go through parse, which moves complete
 * entries from pendingData into wifiList and keeps any partial entry for the next chunk.
 * notifyIfNeed sends a fresh response when new networks have been added, and dataStreamCompleted
 * sends a last one marked complete.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.Wifi;
import com.alvafen.app.ble.response.WifiScanMessageResponse;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.util.DataUtils;
import com.google.common.collect.Lists;
import com.google.common.primitives.Bytes;

import java.util.Arrays;
import java.util.List;

public class WifiScanResponseParser extends PushParser<WifiScanMessageResponse> implements DataStreamResponse {

    private static final int MESSAGE_HEADER_LENGTH = 3;
    private static final int WIFI_EXTRA_INFO_SIZE = 4;
    private static final String TAG = WifiScanResponseParser.class.getSimpleName();

    /**
     * This field has no initializer, so it keeps the list that parse built during the base
     * constructor; an initializer here would run afterwards and discard that list.
     */
    private List<Wifi> wifiList;
    private byte[] pendingData;
    private boolean pendingNotification = false;
    private int streamNumber;
    private boolean dataStreamCompleted;

    public WifiScanResponseParser(int deviceId, Verb verb, Noun noun, byte[] data) {
        super(deviceId, verb, noun, data);
        code = MessageResponseCode.SUCCESS;
    }

    @Override
    protected WifiScanMessageResponse createNotificationResponse() {
        return new WifiScanMessageResponse(wifiList, dataStreamCompleted);
    }

    @Override
    protected void parse() {
        // While no network has been parsed, pendingData is rebuilt from the whole accumulated
        // payload minus the header, so bytes already appended to pendingData are not counted
        // twice.
        if (wifiList == null || wifiList.size() == 0) {
            wifiList = Lists.newArrayList();
            pendingData = Arrays.copyOfRange(payload, MESSAGE_HEADER_LENGTH, payload.length);
            AviOnLogger.i(TAG, "Initialize data ");
        }

        boolean error = pendingData.length > 0 ? false : true;
        while (!error) {
            Integer ssidLength = ((Byte) pendingData[0]).intValue();
            int bytesReadFromSSID = ssidLength;
            // an entry with an empty SSID still occupies the length byte and the extra info
            int parsedLength = WIFI_EXTRA_INFO_SIZE;
            String ssid = "";
            int minimumBytesToRead = WIFI_EXTRA_INFO_SIZE /** extra info length*/ + ssidLength;
            // A partial entry ends the loop and stays in pendingData until more bytes are
            // appended.
            if (pendingData.length >= minimumBytesToRead) {

                if (ssidLength > 0) {
                    byte[] bytesSSID = Arrays.copyOfRange(pendingData, 1, 1 + ssidLength);
                    ssid = new String(bytesSSID);
                    Integer number = ((Byte) pendingData[1 + bytesReadFromSSID]).intValue();

                    bytesReadFromSSID++;
                    Integer signal = ((Byte) pendingData[1 + bytesReadFromSSID]).intValue();

                    bytesReadFromSSID++;
                    Integer authMode = ((Byte) pendingData[1 + bytesReadFromSSID]).intValue();

                    bytesReadFromSSID++;
                    // For a length of 3, the number, signal and auth mode sit at indexes 4, 5 and
                    // 6, bytesReadFromSSID ends at 6, and 7 bytes are consumed.
                    parsedLength = 1 + bytesReadFromSSID;
                    AviOnLogger.i(TAG, "SSID: " + ssid + " number " + number + " signal " + signal + " authMode " + authMode);
                    parsedWifi(new Wifi(number, ssid, signal, authMode));
                }

                if (pendingData.length > parsedLength) {
                    pendingData = Arrays.copyOfRange(pendingData, parsedLength, pendingData.length);
                    AviOnLogger.i(TAG, "Removed previous parsed data");
                    if (pendingData.length > 0) {
                        error = false;
                    } else {
                        error = true;
                    }
                } else if (parsedLength == pendingData.length) {
                    pendingData = new byte[]{};
                    AviOnLogger.i(TAG, "Removed parsed data");
                    error = true;
                } else {
                    error = true;
                }

            } else {
                error = true;
            }
        }
    }

    private void parsedWifi(Wifi wifi) {
        wifiList.add(wifi);
        pendingNotification = true;
    }

    @Override
    public void appendNewData(byte[] newData, int streamNumber) {
        // A chunk is accepted only if its number is higher than the last accepted one, or while
        // that stored number is still 0; for example, a repeated chunk 3 after chunk 3 is dropped.
        if (this.streamNumber < streamNumber || this.streamNumber == 0) {
            AviOnLogger.i(TAG, "Data " + DataUtils.bytesToHex(newData) + " number " + streamNumber);
            // Both buffers grow: pendingData feeds the parse loop, and payload serves as the
            // response body and as the source when parsing restarts.
            pendingData = Bytes.concat(pendingData, newData);
            payload = Bytes.concat(payload, newData);
            this.streamNumber = streamNumber;
            parse();
        }
    }

    @Override
    public void notifyIfNeed() {
        if (pendingNotification) {
            response = createResponse();
            response.setBody(payload);
            super.notifyMessage();
            // The flag is cleared after notifying, so the same networks are not reported again
            // until parse adds another one or the stream completes.
            pendingNotification = false;
        }
    }

    @Override
    public void dataStreamCompleted() {
        AviOnLogger.i(TAG, "Data stream completed");
        dataStreamCompleted = true;
        // This forces a final report even if no new network arrived, so the completed flag still
        // reaches the response.
        pendingNotification = true;
        notifyIfNeed();
    }

    public List<Wifi> getWifiList() {
        return wifiList;
    }
}
