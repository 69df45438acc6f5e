/*
 * Decodes a one-byte status that can arrive as a push or as a READ reply, maps it to BLERabStatus
 * and wraps it in a RabStatusMessageResponse. Only READ replies ask for existence validation;
 * other verbs skip it, as the PushParser default does.
 */
package com.alvafen.app.ble.gateway.csr.command.parser;

import com.alvafen.app.ble.gateway.csr.command.Noun;
import com.alvafen.app.ble.gateway.csr.command.Verb;
import com.alvafen.app.ble.response.RabStatusMessageResponse;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

public class RabStatusResponseParser
        extends PushParser<RabStatusMessageResponse>
{

    public RabStatusResponseParser(int deviceId, Verb verb, Noun noun, byte[] payload) {
        super(deviceId, verb, noun, payload);
    }

    @Override
    public boolean shouldValidateExistence() {
        return getVerb().equals(Verb.READ);
    }

    @Override
    protected RabStatusMessageResponse createNotificationResponse() {
        return new RabStatusMessageResponse(status);
    }

    public BLERabStatus status;

    @Override
    protected void parse() {
        // The 0xff mask makes codes above 0x7F comparable, so the byte 0xF0 reads as 240 and maps
        // to CONNECTING.
        status = BLERabStatus.fromCode(payload[3] & 0xff);
    }

    public enum BLERabStatus {


        OFFLINE(0x00),
        ONLINE(0x01),
        CONNECTED_TO_SERVER(0x02),
        CONNECTING(0xF0),
        UNKNOWN(0xFF);

        /**
         * Any value that matches nothing, such as 0x03, falls back to UNKNOWN, not null.
         */
        public static BLERabStatus fromCode(final int statusCode) {
            return Iterables.tryFind(Lists.newArrayList(values()), new Predicate<BLERabStatus>() {

                @Override
                public boolean apply(BLERabStatus status) {
                    return statusCode == status.statusValue;
                }

            }).or(UNKNOWN);
        }

        private int statusValue;

        BLERabStatus(int statusValue) {
            this.statusValue = statusValue;
        }

    }
}
