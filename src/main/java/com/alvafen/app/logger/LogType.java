/*
 * Two log targets. LOCAL writes to the android log. SERVER sends to Crashlytics and, for an
 * authenticated user whose credentials have logging active, also queues the line in the
 * FileLoggerExecutor_ file. SERVER does not write to the android log itself.
 */
package com.alvafen.app.logger;

import android.util.Log;

import com.alvafen.app.AviOnApplication;
import com.alvafen.domain.User;
import com.crashlytics.android.Crashlytics;

public enum LogType {
    LOCAL{
        @Override
        public void log(int priority, String tag, String message){
            Log.println(priority, tag, message);
        }
    },
    SERVER{
        @Override
        public void log(int priority, String tag, String message){
            // Add log to Crashlytics
            Crashlytics.getInstance().core.log(priority, tag, message);
            if (User.isAuthenticated()){
                if (User.getInstance().getCredentials() != null
                        && User.getInstance().getCredentials().isLoggingActive()) {
                    FileLoggerExecutor_.getInstance_(AviOnApplication.getInstance()).log(priority, tag, message);
                }
            }
        }
    };

    /**
     * AviOnLogger's two-argument methods use this.
     */
    public static LogType getDefault(){
        return SERVER;
    }

    abstract public void log(int priority, String tag, String message);
}
