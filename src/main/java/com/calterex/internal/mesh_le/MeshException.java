package com.calterex.internal.mesh_le;

/**
 * If a critical error occurs within the SDK that cannot safely be recovered from a
 * MeshException will be thrown.
 */
public class MeshException extends RuntimeException {

    /**
     * @param s details of error encountered
     */
    public MeshException(String s) {
        // Unchecked, so callers need not declare or catch it.
        super(s);
    }
}
