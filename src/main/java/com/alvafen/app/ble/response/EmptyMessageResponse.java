/*
 * A do-nothing callback for callers that ignore a message's outcome.
 */
package com.alvafen.app.ble.response;

public class EmptyMessageResponse implements MessageResponseCallback {

    @Override
    public void onMessageEnd(MessageResponse response, MessageResponseCode code) {
    }
}
