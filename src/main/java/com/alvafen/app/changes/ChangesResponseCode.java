/*
 * Maps numeric server result codes to outcomes. fromCode checks each constant for a matching code
 * and falls back to UNKNOWN; for example, 1 gives SUCCESS and 5 gives UNKNOWN.
 */
package com.alvafen.app.changes;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

public enum ChangesResponseCode {

    FAIL(0), SUCCESS(1), UNKNOWN(9);

    private int code;

    private ChangesResponseCode(int code) {
        this.code = code;
    }

    /**
     * Only SUCCESS counts, so UNKNOWN is treated as not successful.
     */
    public boolean isSuccess() {
        return this.equals(SUCCESS);
    }

    public static ChangesResponseCode fromCode(final int code) {
        return Iterables.tryFind(Lists.newArrayList(ChangesResponseCode.values()),
                new Predicate<ChangesResponseCode>() {
                    @Override
                    public boolean apply(ChangesResponseCode type) {
                        return type.code == code;
                    }
                }).or(ChangesResponseCode.UNKNOWN);
    }

}
