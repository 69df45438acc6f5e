/*
 * Carries only a result code as a device reply, set once at construction and read back through
 * getCode.
 */
package com.alvafen.app.ble.response;

public class AcknowledgeMessageResponse extends MessageResponse {

    private MessageResponseCode code;

    public AcknowledgeMessageResponse(MessageResponseCode code) {

        this.code = code;
    }

    public MessageResponseCode getCode() {

        return code;
    }
}
