/*
 * Maps the numeric result codes of device replies to named outcomes, with a lookup from a number
 * that falls back to UNKNOWN.
 */
package com.alvafen.app.ble.response;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

public enum MessageResponseCode {

    FAIL(0),
    SUCCESS(1),
    OUT_OF_MEMORY(2),
    DUPLICATE(3),
    NOT_FOUND(4),
    RECEIVED(5),
    UNKNOWN(9),
    IGNORE(20);

    private int code;

    MessageResponseCode(int code) {

        this.code = code;
    }

    public boolean isSuccess() {
        // Only SUCCESS counts as success; RECEIVED and IGNORE do not.
        return this.equals(SUCCESS);
    }

    /**
     * Scans every constant for a matching number, so 4 gives NOT_FOUND, while an unlisted number
     * such as 7 gives UNKNOWN.
     */
    public static MessageResponseCode fromCode(final int code) {

        return Iterables.tryFind(Lists.newArrayList(values()), new Predicate<MessageResponseCode>() {
            @Override
            public boolean apply(MessageResponseCode input) {
                return input.code == code;
            }
        }).or(UNKNOWN);
    }
}
