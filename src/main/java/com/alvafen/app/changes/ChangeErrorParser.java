/*
 * Turns a raw response string into a ChangeError using Gson limited to @Expose fields. A null
 * response yields null without parsing, and a parse failure is reported to Crashlytics with the
 * raw text.
 */
package com.alvafen.app.changes;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.androidannotations.annotations.EBean;

@EBean
public class ChangeErrorParser {

    public ChangeError parse(String response) {
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.excludeFieldsWithoutExposeAnnotation();
            Gson gson = gsonBuilder.create();
            if (response != null) {
                return gson.fromJson(response, ChangeError.class);
            }
        } catch (Exception e) {
            // Any exception, such as malformed JSON, is logged here, and the method falls through
            // to return null.
            Crashlytics.logException(new InterruptedException("Exception:" + e.getMessage() + "Error parsing response = " + response));
        }
        return null;
    }

}
