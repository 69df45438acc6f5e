package com.calterex.internal.mesh_le;

/**
 * An outbound packet being written to the bridges: one or two chunks, the stage (chunk) being
 * written, the bridge it is written to and the counts of retries and acknowledgements.
 */
final class PendingWrite {

    final byte[][] chunks;
    int stage;
    int hopIndex;
    int retryCount;
    int ackCount;

    /**
     * @param first The first chunk, up to 20 bytes.
     * @param second The rest of the packet, or null when it fits in one chunk.
     */
    PendingWrite(byte[] first, byte[] second) {
        chunks = new byte[][] {first, second};
    }
}
