/*
 * A CSRMessage that keeps the base configuration but swaps in a longer fixed timeout, and whose
 * retry step only lowers the counter.
 */
package com.alvafen.app.ble.gateway.csr.command;

import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.domain.Item;

public class CSRSlowMessage
        extends CSRMessage
{

    private static int EXTENDED_MESSAGE_TIMEOUT = 2000;

    public CSRSlowMessage(Verb verb, Noun noun, Item data, byte[] body, MessageResponseCallback callback) {
        super(verb, noun, data, body, callback);
    }

    @Override
    protected void configureMessage(Verb verb, Noun noun, int targetId, byte[] body, MessageResponseCallback callback) {
        super.configureMessage(verb, noun, targetId, body, callback);
        // Set after the base call so the base configuration cannot overwrite it.
        this.timeout = EXTENDED_MESSAGE_TIMEOUT;
    }

    @Override
    public void decrementRetryCounter() {
        retryCount--;
    }

}
