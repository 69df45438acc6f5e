/*
 * Turns firmware text lines into OTAUPackage blocks. Only lines that start with ":00" and pass a
 * length check are hex-decoded after the colon. Each decoded line holds a 16-bit index at bytes
 * 1-2, a 16-bit data length at bytes 3-4, the data, and a trailing checksum byte. Other lines are
 * skipped without notice, but one checksum mismatch makes the whole parse return null.
 */
package com.alvafen.app.ota.custom;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.util.DataUtils;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

public class OTAUCYACDParser {

    private List<String> hexLines;

    private static String TAG = "OTAUCYACDParser";

    private static int HEADER_SIZE = 11;
    private static int HEADER_BYTE_SIZE = 5;
    private static int MEMORY_POSITION = 1;
    private static int DATA_LENGTH_POSITION = 3;

    private static int BYTE_LENGTH = 2;

    private static int CYACD_DATA_LENGTH = 128;
    private static int CHECKSUM_SIZE = 2;

    public OTAUCYACDParser(List<String> hexLines) {
        this.hexLines = hexLines;
    }

    public List<OTAUPackage> parse(){
        List<OTAUPackage> result = Lists.newArrayList();
        for (String hexLine: this.hexLines){
            // Eleven characters are the colon plus five header bytes at two hex digits each.
            if(hexLine.length() > HEADER_SIZE && hexLine.startsWith(":00")){
                byte[] binaryData = DataUtils.hexToBytes(hexLine.substring(1).toCharArray());
                // Big-endian length, so bytes 0x00 0x80 give 128.
                int dataLenght = (normalizeByte(binaryData, DATA_LENGTH_POSITION) << 8) + normalizeByte(binaryData, DATA_LENGTH_POSITION + 1);
                // For 128 data bytes the line must be 11 + 2 + 256 = 269 characters.
                if(hexLine.length() == HEADER_SIZE + CHECKSUM_SIZE + BYTE_LENGTH * dataLenght){
                    // two's complement checksum over header and data bytes
                    int checksum = (int)0x00FF;
                    for(int i = 0; i< HEADER_BYTE_SIZE; i++){
                        checksum -= binaryData[i];
                    }
                    // Index bytes 0x00 0x03 give 3 × 128 = 384.
                    int initialMemoryAddress = ((normalizeByte(binaryData, MEMORY_POSITION) << 8) + normalizeByte(binaryData, MEMORY_POSITION + 1)) * CYACD_DATA_LENGTH;

                    byte[] data = Arrays.copyOfRange(binaryData, HEADER_BYTE_SIZE, HEADER_BYTE_SIZE + dataLenght);

                    for(int i = 0; i< data.length; i++){
                        checksum -= data[i];
                    }

                    int binaryDataChecksum = normalizeByte(binaryData, binaryData.length - 1);
                    checksum += 0x0001;
                    // Bytes summing to 0x1A3 give 255 − 419 + 1 = −163, whose low byte 0x5D equals
                    // 0x100 − 0xA3.
                    if((checksum & 0x00FF) == binaryDataChecksum) {
                        result.add(new OTAUPackage(initialMemoryAddress, dataLenght, data));
                    } else {
                        AviOnLogger.e(TAG, "Corrupted data, checksum comparation fails");
                        // Packages already built are discarded, not returned.
                        return null;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps a signed byte to 0..255, so −1 becomes 255 − 1 + 1 = 255.
     */
    private static int normalizeByte(byte[] bytes, int position){
        return bytes[position] >= 0 ? bytes[position] : ((int)0x00FF + bytes[position]) + 0x0001;
    }
}
