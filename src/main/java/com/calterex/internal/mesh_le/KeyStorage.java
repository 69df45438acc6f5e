package com.calterex.internal.mesh_le;

import java.util.HashMap;

/**
 * Holds the mesh keys by name, such as the network key under "NETKEY", for the life of the
 * process.
 */
public final class KeyStorage {

    private static final HashMap<String, byte[]> keys = new HashMap<String, byte[]>();

    private KeyStorage() {
    }

    /**
     * Stores a copy of the key under the given name, replacing any earlier one.
     */
    static synchronized void setKey(String name, byte[] key) {
        keys.put(name, key.clone());
    }

    /**
     * Returns a copy of the key stored under the name, or null when none is stored.
     */
    public static synchronized byte[] getKey(String name) {
        byte[] key = keys.get(name);
        return key == null ? null : key.clone();
    }
}
