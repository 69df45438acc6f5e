/*
 * Base for reply parsers. The constructor stores the addressing fields, takes byte 2 as the
 * message id, runs the subclass's parse and createResponse, and attaches the raw bytes as the
 * response body. Both hooks run inside this constructor, so subclass constructor bodies have not
 * run yet, and a subclass field initializer runs afterwards and overwrites whatever parse stored
 * in that field. getKey matches a reply to its request by verb, noun and message id, and
 * notifyMessage passes the result to a CSRMessage.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.CSRMessage;
import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.util.DataUtils;

public abstract class ResponseParser {

    protected int deviceId;
    protected Verb verb;
    protected Noun noun;
    protected byte[] payload;
    protected MessageResponseCode code;
    protected int messageId;
    protected MessageResponse response;

    public ResponseParser(int deviceId, Verb verb, Noun noun, byte[] data) {
        this.deviceId = deviceId;
        this.verb = verb;
        this.noun = noun;
        this.payload = data;
        // FAIL stays in place unless a subclass constructor overwrites it after this constructor
        // returns.
        this.code = MessageResponseCode.FAIL;
        this.messageId = data[2];
        parse();
        response = createResponse();
        response.setBody(payload);
    }

    public long getKey() {
        return CSRMessage.generateKey(verb, noun, messageId);
    }

    public int getDeviceId() {
        return deviceId;
    }


    @Override
    public String toString() {
        return DataUtils.bytesToHex(payload);
    }

    protected abstract void parse();

    public boolean shouldValidateExistence() {
        switch (verb) {
            case COUNT:
            case PING:
            case READ:
                // Verbs not listed here also fall through to true, so only PUSH skips the
                // existence check.
                return Boolean.TRUE;
            case PUSH: //Notification push
                return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    public void notifyMessage() {
        // This passes null, which this class's one-argument form ignores, so nothing is reported
        // unless that form is overridden.
        notifyMessage(null);
    }

    public void notifyMessage(CSRMessage message) {
        if (message != null) {
            message.onMessageEnd(response, response != null ? code : MessageResponseCode.FAIL);
        }
    }

    public Verb getVerb() {
        return verb;
    }

    public Noun getNoun() {
        return noun;
    }

    public MessageResponseCode getCode() {
        return code;
    }

    protected abstract MessageResponse createResponse();
}
