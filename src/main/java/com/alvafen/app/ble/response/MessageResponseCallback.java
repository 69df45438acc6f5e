/*
 * Receives a finished message's typed response together with its result code.
 */
package com.alvafen.app.ble.response;

public interface MessageResponseCallback<T extends MessageResponse> {

    void onMessageEnd(T response, MessageResponseCode code);
}
