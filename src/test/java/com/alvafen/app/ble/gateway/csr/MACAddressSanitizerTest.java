/*
 * Checks that MACAddressSanitizer takes the colon-separated address from the end of a UUID, drops
 * the colons and reverses its three two-byte groups (AA:BB, CC:DD, EE:FF become EEFF, CCDD, AABB),
 * that changeOriginalFormat restores it, and that a three-byte address is refused.
 */
package com.alvafen.app.ble.gateway.csr;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MACAddressSanitizerTest {

    @Test
    public void reordersTheAddressThatAUuidCarriesAndRestoresIt() throws Exception {
        String uuid = "00000000-0000-0000-0000-AA:BB:CC:DD:EE:FF";
        String sanitized = MACAddressSanitizer.sanitizeAddressFromUUID(uuid);
        assertEquals("EEFFCCDDAABB", sanitized);
        assertEquals("AA:BB:CC:DD:EE:FF", MACAddressSanitizer.changeOriginalFormat(sanitized));
    }

    @Test(expected = InvalidMACAddressException.class)
    public void refusesAnAddressOfTheWrongLength() throws Exception {
        MACAddressSanitizer.sanitizeAddressFromAnotherAddress("AA:BB:CC");
    }
}
