/*
 * Wraps a parsed status so it can be turned into a push event.
 */
package com.alvafen.app.ble.response;

import com.alvafen.app.ble.gateway.csr.command.parser.RabStatusResponseParser;
import com.alvafen.app.ble.response.event.PushEvent;
import com.alvafen.app.ble.response.event.RabStatusPushEvent;

public class RabStatusMessageResponse extends MessageResponse implements PushMessageResponse<RabStatusPushEvent> {

    public RabStatusResponseParser.BLERabStatus status;

    public RabStatusMessageResponse(RabStatusResponseParser.BLERabStatus status) {
        this.status = status;
    }

    /**
     * Passes the given service ID and this response itself to the new event, so the event refers
     * to this same status object.
     */
    @Override
    public PushEvent createEvent(int aviServiceID) {
        return new RabStatusPushEvent(aviServiceID, this);
    }
}
