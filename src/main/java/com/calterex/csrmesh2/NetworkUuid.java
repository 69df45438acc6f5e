/*
 * Derives the mesh id that MeshService.setNetworkKey stores. The stored network key is run through
 * HMAC-SHA256 under a fixed key, cut to 16 bytes, reordered and printed as a hyphenated hex UUID
 * string, or null when any step fails.
 */
package com.calterex.csrmesh2;

import com.calterex.internal.mesh_le.ByteUtils;
import com.calterex.internal.mesh_le.KeyStorage;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

final class NetworkUuid {

    // 16-byte HMAC key used to derive the mesh id from the network key.
    private static final byte[] hmacKey = {
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00
    };

    /**
     * Returns null when no key is stored under NETKEY, when HMAC-SHA256 is unavailable or when the
     * key is rejected; otherwise it returns a 36-character string.
     */
    static String computeNetworkUuid() {
        String uuid = null;
        byte[] hmac;
        byte[] bytes;
        bytes = KeyStorage.getKey("NETKEY");
        if (bytes != null) {
            try {
                hmac = hmacSha256(bytes, hmacKey, 16);

                if (hmac != null && hmac.length == 16) {
                    // Each byte prints as two hex digits even when negative, so -1 gives ff, and
                    // 16 bytes give 32 digits split 8-4-4-4-12.
                    uuid = String.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-" +
                            "%02x%02x-%02x%02x%02x%02x%02x%02x",
                            hmac[0], hmac[1], hmac[2], hmac[3],
                            hmac[4], hmac[5], hmac[6], hmac[7],
                            hmac[8], hmac[9], hmac[10], hmac[11],
                            hmac[12], hmac[13], hmac[14], hmac[15]);
                }
            } catch (InvalidKeyException e) {
                // leave uuid null
            }
        }
        return uuid;
    }

    private static byte[] hmacSha256(byte[] content, byte[] key, int outputLength) throws InvalidKeyException {
        Mac hmacSha256;
        byte[] encryptedContent;
        try {
            hmacSha256 = Mac.getInstance("HmacSHA256");
        } catch (NoSuchAlgorithmException nsae) {
            return null;
        }
        SecretKey secretKey = new SecretKeySpec(key, "HmacSHA256");
        hmacSha256.init(secretKey);

        // Keep the last outputLength bytes of the HMAC.
        byte[] hmac = hmacSha256.doFinal(content);
        encryptedContent = new byte[outputLength];
        // A SHA-256 MAC is 32 bytes, so with outputLength 16 this copies bytes 16 to 31.
        System.arraycopy(hmac, hmac.length - encryptedContent.length, encryptedContent, 0, encryptedContent.length);
        ByteUtils.convertByteOrder(encryptedContent);
        return encryptedContent;
    }

}
