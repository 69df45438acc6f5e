/*
 * Wraps each non-empty text line as one OTAUPackage at address 0, keeping the line's own UTF-8
 * bytes with no hex decoding. Package order follows line order, and the result is empty rather
 * than null when no line qualifies.
 */
package com.alvafen.app.ota.custom;

import com.alvafen.app.logger.AviOnLogger;
import com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class OTAUECOParser {

    private List<String> hexLines;

    private static String TAG = "OTAUECOParser";

    public OTAUECOParser(List<String> hexLines) {
        this.hexLines = hexLines;
    }

    public List<OTAUPackage> parse(){
        AviOnLogger.d(TAG, "parse start");
        List<OTAUPackage> result = Lists.newArrayList();
        for (String hexLine: this.hexLines){
            AviOnLogger.d(TAG, "parse hexLine: " + hexLine);
            // Empty lines produce no package.
            if(hexLine.length() > 0){
                byte[] binaryData = hexLine.getBytes(StandardCharsets.UTF_8);
                // Length counts UTF-8 bytes, so a non-ASCII character adds more than one.
                int dataLenght = binaryData.length;
                result.add(new OTAUPackage(0, dataLenght, binaryData));
            }
        }
        AviOnLogger.d(TAG, "returning packages...");
        return result;
    }

    private static int normalizeByte(byte[] bytes, int position){
        return bytes[position] >= 0 ? bytes[position] : ((int)0x00FF + bytes[position]) + 0x0001;
    }
}
