package com.calterex.internal.mesh_le;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;

/**
 * Records the UUID hashes of the devices an association was run with. A device met before is
 * known to its peer by its hash, which becomes the peer id in the association's confirmation
 * data.
 */
final class UuidRegistry {

    /**
     * Leads the confirmation data of the non-legacy association layout.
     */
    static final byte[] prefix = "MASP".getBytes(StandardCharsets.US_ASCII);

    private static final UuidRegistry instance = new UuidRegistry();

    private final HashSet<Integer> hashes = new HashSet<Integer>();

    static UuidRegistry getInstance() {
        return instance;
    }

    synchronized void add(int uuidHash) {
        hashes.add(uuidHash);
    }

    /**
     * @return The hash as an unsigned peer id when the device was registered before, otherwise 0.
     */
    synchronized long getPeerId(int uuidHash) {
        return hashes.contains(uuidHash) ? (uuidHash & 0xFFFFFFFFL) : 0;
    }
}
