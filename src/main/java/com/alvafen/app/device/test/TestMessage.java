/*
 * Holds one logged device message: the raw text, its type, the device id as a string, and the
 * decoded verb, noun and response code. toString returns the raw text, which is what
 * TestMessageItemView splits and shows.
 */
package com.alvafen.app.device.test;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponseCode;

public class TestMessage {
    String rawMessage;
    String deviceID;
    TestTypeMessage testTypeMessage;
    Verb verb;
    Noun noun;
    MessageResponseCode code;

    public TestMessage(String rawMessage, TestTypeMessage testTypeMessage, int deviceID, Verb verb, Noun noun, MessageResponseCode code) {
        this.rawMessage = rawMessage;
        this.testTypeMessage = testTypeMessage;
        // The int id is stored as decimal text, for example 42 becomes "42", so it can be passed
        // straight to TextView.setText.
        this.deviceID = String.valueOf(deviceID);
        this.verb = verb;
        this.noun = noun;
        this.code = code;
    }

    @Override
    public String toString() {
        // Returns rawMessage unchanged, null included; the item view calls this twice per bind.
        return rawMessage;
    }

    public TestTypeMessage getTestTypeMessage() {
        return testTypeMessage;
    }

    public Verb getVerb() {
        return verb;
    }

    public Noun getNoun() {
        return noun;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public MessageResponseCode getCode() {
        return code;
    }
}
