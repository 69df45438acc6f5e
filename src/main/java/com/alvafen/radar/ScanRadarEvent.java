/*
 * Records one bridge scan as a radar event whose values hold a timestamp taken at construction,
 * the elapsed scan time and the number of candidates found, both passed in already as strings.
 */
package com.alvafen.radar;

import com.alvafen.util.DateUtils;

public class ScanRadarEvent extends RadarEvent {

    public static String SCAN_EVENT = "BRIDGE_SCAN";

    public static String SCAN_FOUND_KEY = "TOTAL_CANDIDATES_FOUND";
    public static String SCAN_TIME_KEY = "TOTAL_TIME_ELAPSED";
    public static String TIMESTAMP_KEY = "TIMESTAMP";

    public ScanRadarEvent(String totalTime, String totalFound) {
        // The pattern ends in Z, so the timestamp carries the device's zone offset.
        addValue(TIMESTAMP_KEY, DateUtils.get().currentDateFormatted("yyyy-MM-dd HH:mm:ssZ"));
        addValue(SCAN_TIME_KEY, totalTime);
        addValue(SCAN_FOUND_KEY, totalFound);
    }

    @Override
    public String getEventName() {
        return SCAN_EVENT;
    }
}
