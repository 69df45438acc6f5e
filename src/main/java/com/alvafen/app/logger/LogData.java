package com.alvafen.app.logger;

import com.google.gson.annotations.Expose;

/**
 * The text of the log file, as uploaded to the radar server.
 */
public class LogData {

    @Expose
    private String log;

    public LogData(String log) {
        this.log = log;
    }
}
