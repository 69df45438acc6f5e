package com.alvafen.app.changes;

import com.google.common.base.o;
import com.google.common.collect.al;
import com.google.common.collect.ao;

public enum ChangesResponseCode {

    FAIL(0), SUCCESS(1), UNKNOWN(9);

    private int code;

    private ChangesResponseCode(int code) {
        this.code = code;
    }

    public boolean isSuccess() {
        return this.equals(SUCCESS);
    }

    /**
     * Compares the given code with each constant's code. No two constants share a code.
     */
    public static ChangesResponseCode fromCode(final int code) {
        return al.c(ao.a(ChangesResponseCode.values()),
                new o<ChangesResponseCode>() {
                    @Override
                    public boolean apply(ChangesResponseCode type) {
                        return type.code == code;
                    }
                }).a(ChangesResponseCode.UNKNOWN);
    }

}
