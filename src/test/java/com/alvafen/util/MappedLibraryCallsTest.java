/*
 * Pins three lookups: ChangesResponseCode.fromCode falling back to UNKNOWN for an unmatched code,
 * FanMode.fromMode giving null for an unmatched byte, and StringUtils.isNullOrEmpty treating null
 * and whitespace-only text as empty.
 */
package com.alvafen.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvafen.app.ble.gateway.csr.command.FanMode;
import com.alvafen.app.changes.ChangesResponseCode;

import org.junit.Test;

/**
 * Rules that rest on Guava calls whose shrunk names were mapped onto the real API.
 */
public class MappedLibraryCallsTest {

    @Test
    public void responseCodeLookupFallsBackToUnknown() {
        assertEquals(ChangesResponseCode.SUCCESS, ChangesResponseCode.fromCode(1));
        // An unmatched code is expected to give UNKNOWN rather than null or an exception.
        assertEquals(ChangesResponseCode.UNKNOWN, ChangesResponseCode.fromCode(5));
    }

    @Test
    public void fanModeLookupGivesNullForAnUnknownByte() {
        assertNull(FanMode.fromMode((byte) 0x7f));
    }

    @Test
    public void whitespaceOnlyCountsAsEmpty() {
        assertTrue(StringUtils.isNullOrEmpty("  "));
        assertTrue(StringUtils.isNullOrEmpty(null));
        // Surrounding spaces do not make text empty; only text that is nothing but whitespace
        // counts as empty.
        assertFalse(StringUtils.isNullOrEmpty(" a "));
    }
}
