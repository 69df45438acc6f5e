package com.calterex.internal.mesh_le;

/**
 * Thrown by a dispatcher when it cannot encode an outgoing packet or decode an incoming one.
 */
class CodecException extends Exception {

    CodecException(String message) {
        super(message);
    }
}
