/*
 * Sends each message to Android's logcat and to a rotating log file on external storage, filtered
 * by one global numeric level. The static block builds the file handler and its line format once,
 * when the class loads. log() compares the requested level with logLevel, prefixes the thread name
 * and id, and routes the call to the matching Log method and java.util.logging level. verbose,
 * debug and error are shorthands that pass no throwable.
 */
package com.calterex.internal.mesh.client.rest;

import android.os.Environment;
import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * The DebugLog class defines methods for logging output.
 */
public class DebugLog {
    // Levels: 0 = error, 1 = warning, 2 = info, 3 = debug, 4 = verbose.
    public static int logLevel = 4;

    /**
     * Appended after every formatted record so that each entry ends on its own line, using the
     * platform's separator.
     */
    private static final String lineSeparator = System.getProperty("line.separator");
    /**
     * Every log call in this class writes through this one named logger, and the static block
     * attaches the file handler to it.
     */
    private static Logger logger = Logger.getLogger("CSRMeshLogger");

    static {
        try {
            // Each file holds at most 10000000 bytes, up to 10 files rotate, and append is true so
            // earlier entries are kept across restarts. If the file cannot be opened, the
            // IOException is caught below.
            FileHandler fh = new FileHandler(Environment.getExternalStorageDirectory().getAbsolutePath() + "/CsrMeshDataLog.log", 10000000, 10, true);
            // Each record becomes one line: date, source class, level name, "/", source method, ":
            // ", then the message. log() passes the package name as the class and the tag as the
            // method, so a line reads like "<date>   com.calterex.internal.mesh.client
            // FINE/HttpAsyncTask: <main:1>text".
            fh.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    StringBuilder b = new StringBuilder();
                    b.append(new Date(record.getMillis()));
                    b.append("   ");
                    b.append(record.getSourceClassName());
                    b.append(" ");
                    b.append(record.getLevel().getLocalizedName());
                    b.append("/");
                    b.append(record.getSourceMethodName());
                    b.append(": ");
                    b.append(formatMessage(record));
                    b.append(lineSeparator);
                    // A throwable's stack trace is rendered into a string and appended after the
                    // message line. A failure while printing it is reported only to logcat.
                    if (record.getThrown() != null) {
                        try {
                            StringWriter sw = new StringWriter();
                            PrintWriter pw = new PrintWriter(sw);
                            record.getThrown().printStackTrace(pw);
                            pw.close();
                            b.append(sw.toString());
                        } catch (Exception ex) {
                            Log.e("CsrMeshLog", "Exception in printStackTrace" + ex);
                        }
                    }
                    return b.toString();
                }
            });
            logger.addHandler(fh);
            // Without this, records would also reach the root logger's handlers.
            logger.setUseParentHandlers(false);
            // ALL lets every record through here, so filtering depends only on the logLevel check
            // in log().
            logger.setLevel(Level.ALL);
        } catch (IOException ex) {
            // If opening the file fails, the remaining setup is skipped, so the logger keeps its
            // default parent handlers and level.
            Log.e("CsrMeshLog", "Failed to initialise CPSLog: " + ex);
        }
    }


    /**
     * Produces "<threadName:threadId>" followed by the text, e.g. "<main:1>Hello". msg must not be
     * null, because its length sizes the buffer.
     */
    private static String withThreadInfo(String msg) {
        StringBuffer sb = new StringBuffer(64 + msg.length());
        sb.append("<").append(Thread.currentThread().getName() + ":" + Thread.currentThread().getId()).append(">");
        sb.append(msg);
        return sb.toString();
    }
    public static void log(int logLevel, String tag, String message, Throwable t) {
        // Lower numbers are more severe, so a message passes when its level is at or below the
        // configured one. With the default 4 everything passes; with 1 only errors and warnings
        // pass.
        if (logLevel <= DebugLog.logLevel) {
            message = withThreadInfo(message);
            String packageName = "com.calterex.internal.mesh.client";
            // A level outside 0 to 4 matches no case and is dropped without output, even when it
            // passes the check above.
            switch (logLevel) {
                case 0:
                    Log.e(tag, message, t);
                    logger.logp(Level.SEVERE, packageName, tag, message, t);
                    break;
                case 1:
                    Log.w(tag, message, t);
                    logger.logp(Level.WARNING, packageName, tag, message, t);
                    break;
                case 2:
                    Log.i(tag, message, t);
                    logger.logp(Level.INFO, packageName, tag, message, t);
                    break;
                case 3:
                    Log.d(tag, message, t);
                    logger.logp(Level.FINE, packageName, tag, message, t);
                    break;
                case 4:
                    Log.v(tag, message, t);
                    logger.logp(Level.FINEST, packageName, tag, message, t);
                    break;
            }
        }
    }

    public static void verbose(String tag, String message) {
        log(4, tag, message, null);
    }

    public static void debug(String tag, String message) {
        log(3, tag, message, null);
    }

    public static void error(String tag, String message) {
        log(0, tag, message, null);
    }
}
