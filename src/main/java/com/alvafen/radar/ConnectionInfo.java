/*
 * Collects data about one connection session: a start timestamp and one BridgeAttempt per try at
 * reaching a bridge. initBridgeAttempt creates an attempt stamped now with result FAIL, appends it
 * and makes it current. The setters then write into that current attempt, so a caller starts an
 * attempt before filling it in. ConnectionRadarEvent reads the timestamp, the attempt list and the
 * current attempt's MAC address.
 */
package com.alvafen.radar;

import com.alvafen.util.DateUtils;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

public class ConnectionInfo {
    /**
     * Inner, non-static class, so each attempt is tied to a ConnectionInfo instance; the timestamp
     * defaults to the creation time.
     */
    public class BridgeAttempt {
        private Date timestamp = DateUtils.get().now();
        private long avionTime;
        private long csrTime;
        private String macAddress;
        private String rssi;
        private String result;

        public Date getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(Date timestamp) {
            this.timestamp = timestamp;
        }

        public long getAvionTime() {
            return avionTime;
        }

        public void setAvionTime(long avionTime) {
            this.avionTime = avionTime;
        }

        public long getCsrTime() {
            return csrTime;
        }

        public void setCsrTime(long csrTime) {
            this.csrTime = csrTime;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public String getRssi() {
            return rssi;
        }

        public void setRssi(String rssi) {
            this.rssi = rssi;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }
    }

    private Date timestamp;
    private List<BridgeAttempt> bridgeAttempts;
    private BridgeAttempt currentBridgeAttempt;


    public ConnectionInfo() {
        this.timestamp = DateUtils.get().now();
        this.bridgeAttempts = Lists.newArrayList();
        // This first attempt is never added to bridgeAttempts, so values set before
        // initBridgeAttempt stay out of the reported list.
        this.currentBridgeAttempt = new BridgeAttempt();
        reset();
    }

    /**
     * Restarts the session timestamp and drops all attempts but keeps currentBridgeAttempt, so
     * setters called after reset still write into the old attempt, which is no longer listed.
     */
    public void reset() {
        this.timestamp = DateUtils.get().now();
        this.bridgeAttempts = Lists.newArrayList();
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public List<BridgeAttempt> getBridgeAttempts() {
        return bridgeAttempts;
    }

    public void initBridgeAttempt() {
        this.currentBridgeAttempt = new BridgeAttempt();
        currentBridgeAttempt.setTimestamp(DateUtils.get().now());
        // Starting at FAIL means an attempt that is never completed is reported as failed.
        currentBridgeAttempt.setResult(ConnectionRadarEvent.RESULT_FAIL);
        bridgeAttempts.add(currentBridgeAttempt);
    }

    public BridgeAttempt getCurrentBridgeAttempt() {
        return currentBridgeAttempt;
    }

    public void setAvionTime(long avionTime) {
        currentBridgeAttempt.setAvionTime(avionTime);
    }

    public void setCsrTime(long csrTime) {
        currentBridgeAttempt.setCsrTime(csrTime);
    }

    public void setMacAddress(String macAddress) {
        currentBridgeAttempt.setMacAddress(macAddress);
    }

    public void setRssi(String rssi) {
        currentBridgeAttempt.setRssi(rssi);
    }

    public void setResult(String result) {
        if (currentBridgeAttempt == null) {
            initBridgeAttempt();
        }
        currentBridgeAttempt.setResult(result);
    }
}
