/*
 * Builds the CONNECTION_ATTEMPT radar event from a ConnectionInfo. It records the session start
 * time, elapsed time and result, plus the bridge MAC on success, the user's connection timeout
 * when signed in, and one map per bridge attempt. Every value goes into the RadarEvent map under
 * the key constants declared here. The RESULT_ strings are the result values that callers pass in
 * and that are compared against.
 */
package com.alvafen.radar;

import com.alvafen.domain.User;
import com.alvafen.util.DateUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class ConnectionRadarEvent extends RadarEvent {

    public static String ATTEMPT_MAC_ADDRESS_KEY = "ATTEMPT_MAC_ADDRESS";
    public static String AVI_ON_TIME_KEY = "AVI_ON_TIME";
    public static String BRIDGE_ATTEMPTS_KEY = "BRIDGE_ATTEMPTS";
    public static String BRIDGE_MAC_ADDRESS_KEY = "BRIDGE_MAC_ADDRESS";
    public static String BRIDGE_RESULT_KEY = "RESULT";
    public static String BRIDGE_SIGNAL_STRENGTH_KEY = "BRIDGE_SIGNAL_STRENGTH";
    public static String CONNECTION_EVENT = "CONNECTION_ATTEMPT";
    public static String CONNECTION_TIMEOUT_KEY = "CONNECTION_TIMEOUT";
    public static String CSR_TIME_KEY = "CSR_TIME";
    public static String RESULT_KEY = "RESULT";
    public static String RESULT_SUCCESS = "SUCCESS";
    public static String RESULT_FAIL = "FAIL";
    public static String RESULT_ABORTED = "ABORTED";
    public static String RESULT_BACKGROUND = "ON_BACKGROUND";
    public static String RESULT_TIMEOUT = "TIMEOUT";
    private static String TAG = "ConnectionRadarEvent";
    public static String TIMESTAMP_KEY = "TIMESTAMP";
    public static String TOTAL_ELAPSED_TIME_KEY = "TOTAL_ELAPSED_TIME";

    public ConnectionRadarEvent(Date timestamp, long totalElapsedTime, String result, ConnectionInfo ci) {
        Date date = DateUtils.get().now();
        // The start time is the ConnectionInfo timestamp when present, otherwise the current time.
        if (ci != null
                && ci.getTimestamp() != null) {
            date = ci.getTimestamp();
        }
        addValue(TIMESTAMP_KEY, DateUtils.get().formatDate(date, "yyyy-MM-dd HH:mm:ssZ"));
        // Elapsed time is end minus start in milliseconds: a start of 10:00:00.000 and an end
        // timestamp of 10:00:02.500 give "2500". Without an end timestamp, the passed
        // totalElapsedTime is stored as given.
        if (timestamp != null) {
            long start = date.getTime();
            addValue(TOTAL_ELAPSED_TIME_KEY, String.valueOf(timestamp.getTime() - start));
        } else {
            addValue(TOTAL_ELAPSED_TIME_KEY, String.valueOf(totalElapsedTime));
        }
        addValue(RESULT_KEY, result);
        // The MAC is recorded only for a SUCCESS result, and only when there is a current attempt
        // with a MAC set.
        if (RESULT_SUCCESS.equals(result)
                && ci != null
                && ci.getCurrentBridgeAttempt() != null
                && ci.getCurrentBridgeAttempt().getMacAddress() != null) {
            addValue(BRIDGE_MAC_ADDRESS_KEY, ci.getCurrentBridgeAttempt().getMacAddress());
        }
        User.getInstance();
        if (User.isAuthenticated()) {
            addValue(CONNECTION_TIMEOUT_KEY, User.getInstance().getCredentials().getConnectionTimeout());
        }

        // A null ConnectionInfo or an empty attempt list adds no BRIDGE_ATTEMPTS entry at all.
        // RESULT_KEY and BRIDGE_RESULT_KEY share the string "RESULT", but they are written to
        // different maps, so they do not collide.
        if (ci != null && !ci.getBridgeAttempts().isEmpty()) {
            List<Map> list = Lists.newArrayList();
            for (ConnectionInfo.BridgeAttempt ba : ci.getBridgeAttempts()) {
                Map<String, String> map = Maps.newHashMap();
                map.put(TIMESTAMP_KEY, DateUtils.get().formatDate(ba.getTimestamp(), DateUtils.get().formatDate(ba.getTimestamp(), "yyyy-MM-dd HH:mm:ssZ")));
                map.put(AVI_ON_TIME_KEY, String.valueOf(ba.getAvionTime()));
                map.put(CSR_TIME_KEY, String.valueOf(ba.getCsrTime()));
                map.put(BRIDGE_SIGNAL_STRENGTH_KEY, ba.getRssi());
                map.put(BRIDGE_RESULT_KEY, ba.getResult());
                map.put(ATTEMPT_MAC_ADDRESS_KEY, ba.getMacAddress());
                list.add(map);
            }
            addValue(BRIDGE_ATTEMPTS_KEY, list);
        }
    }

    @Override
    public String getEventName() {
        return CONNECTION_EVENT;
    }
}
