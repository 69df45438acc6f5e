/*
 * Base for parsers whose payload can arrive from a device unprompted. The response built here is
 * also a PushMessage, and notifyMessage turns it into an event posted with the device id.
 * Subclasses supply only parse and createNotificationResponse, and existence validation is off by
 * default.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.MessageResponse;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.ble.response.PushMessage;
import com.alvafen.event.EventManager;

public abstract class PushParser<T extends MessageResponse & PushMessage>
        extends ResponseParser
{

    private EventManager eventManager = new EventManager();


    public PushParser(int deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
        this.code = MessageResponseCode.SUCCESS;
    }

    @Override
    public boolean shouldValidateExistence() {
        return false;
    }

    @Override
    protected MessageResponse createResponse() {
        return createNotificationResponse();
    }

    protected abstract T createNotificationResponse();

    @Override
    public final void notifyMessage() {
        // The cast relies on response being the object createResponse returned, whose type T
        // implements PushMessage.
        PushMessage response = (PushMessage) this.response;
        eventManager.post(response.createEvent(deviceId));
    }
}
