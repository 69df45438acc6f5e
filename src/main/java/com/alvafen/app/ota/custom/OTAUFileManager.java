/*
 * Finds a firmware's file through FirmwareManager.getFirmwarePath, reads it as UTF-8 lines and
 * picks a parser by product. Vendor code 22 with product code 3 goes to OTAUCYACDParser, and every
 * other product goes to OTAUECOParser. The caller gets the parser's list, which may itself be
 * null, or null when the file is missing or cannot be read.
 */
package com.alvafen.app.ota.custom;

import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.app.logger.LogType;
import com.alvafen.domain.Firmware;
import com.alvafen.persistence.FirmwareManager;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class OTAUFileManager {

    private static final String TAG = "OTAUFileManager";

    public static List<OTAUPackage> getPackagesForFirmware(Firmware firmware){
        String folderPath = FirmwareManager.getFirmwarePath(firmware);
        AviOnLogger.i(TAG, "get firmware from: " + folderPath, LogType.LOCAL);

        File firmwareFile = new File(folderPath);
        // A missing file skips parsing and goes straight to the error log and the null return.
        if(firmwareFile.exists()){
            try {
                List<String> lines = Files.readLines(firmwareFile, StandardCharsets.UTF_8);
                // Both codes must match for the checksummed parser, and any other pair uses the
                // plain one.
                if(firmware.getProduct().getVendorCode() == 22 && firmware.getProduct().getProductCode() == 3){
                    OTAUCYACDParser otauECOParser = new OTAUCYACDParser(lines);
                    return otauECOParser.parse();
                }else{
                    OTAUECOParser otauECOParser = new OTAUECOParser(lines);
                    return otauECOParser.parse();
                }
            } catch (IOException e) {
                // After logging, control falls through to the "firmware not found" log and null,
                // so read errors log twice.
                AviOnLogger.e(TAG, "parser error: " + e.getMessage());
            }
        }
        AviOnLogger.e(TAG, "firmware not found");
        return null;
    }
}
