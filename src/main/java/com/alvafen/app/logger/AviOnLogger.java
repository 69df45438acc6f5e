/*
 * Static logging facade that maps d, i, w and e to the android Log priorities. The two-argument
 * forms send to defaultLogger. The varargs forms send to each LogType given and leave out the
 * default.
 */
package com.alvafen.app.logger;

import android.util.Log;

public class AviOnLogger {

    /**
     * Starts as LogType.getDefault(), which is SERVER, and can be replaced from this package or a
     * subclass.
     */
    protected static LogType defaultLogger = LogType.getDefault();

    public static void d(String tag, String message){
        defaultLogger.log(Log.DEBUG, tag, message);
    }

    /**
     * With an empty loggers list nothing is logged; the default logger is not added.
     */
    public static void d(String tag, String message, LogType... loggers){
        for (LogType logger: loggers){
            logger.log(Log.DEBUG, tag, message);
        }
    }

    public static void i(String tag, String message){
        defaultLogger.log(Log.INFO, tag, message);
    }

    public static void i(String tag, String message, LogType... loggers){
        for (LogType logger: loggers){
            logger.log(Log.INFO, tag, message);
        }
    }

    public static void w(String tag, String message){
        defaultLogger.log(Log.WARN, tag, message);
    }

    public static void w(String tag, String message, LogType... loggers){
        for (LogType logger: loggers){
            logger.log(Log.WARN, tag, message);
        }
    }

    public static void e(String tag, String message){
        defaultLogger.log(Log.ERROR, tag, message);
    }

    public static void e(String tag, String message, LogType... loggers){
        for (LogType logger: loggers){
            logger.log(Log.ERROR, tag, message);
        }
    }
}
