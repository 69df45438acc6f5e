/*
 * Pairs a typed response with its result code so both travel as one value.
 */
package com.alvafen.app.ble.response;

public class MessageResponseWrapper<T extends MessageResponse> {

    private T messageResponse;
    private MessageResponseCode code;

    public MessageResponseWrapper(T messageResponse, MessageResponseCode code) {

        this.messageResponse = messageResponse;
        this.code = code;
    }

    public T getMessageResponse() {

        return messageResponse;
    }

    public MessageResponseCode getCode() {

        return code;
    }

    /**
     * Delegates to the stored code, so a null code here throws NullPointerException.
     */
    public boolean isSuccess() {

        return code.isSuccess();
    }
}
