package com.calterex.internal.mesh_le;

import android.os.Bundle;

/**
 * Handles a response packet received in a state of a state machine.
 */
abstract class ResponseHandler {

    /**
     * @param response The received packet.
     * @param context The data the current request was started with.
     * @return The packet to send next in the current state, or null to send nothing.
     */
    abstract Packet handle(Packet response, Bundle context);
}
