package com.calterex.internal.mesh_le;

import android.util.Log;

import java.util.EnumMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The mesh transport layer (MTL) of this process: it holds the retry count and timeout given to
 * new packets, puts outgoing packets on the bearer and hands incoming ones to the dispatcher of
 * their type.
 * <p>
 * An MTL frame is one byte naming the payload type (its {@link Packet.PacketType} ordinal)
 * followed by the payload.
 */
final class Session {

    private static final Session instance = new Session();

    private volatile int retries = 2;
    private volatile long timeout = 5000;
    private final AtomicInteger sequenceNumber = new AtomicInteger(0);
    private final EnumMap<Packet.PacketType, MeshDispatcher> dispatchers =
            new EnumMap<Packet.PacketType, MeshDispatcher>(Packet.PacketType.class);

    static Session getInstance() {
        return instance;
    }

    int getRetries() {
        return retries;
    }

    long getTimeout() {
        return timeout;
    }

    void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns the next 24-bit sequence number for an outgoing MCP packet.
     */
    int nextSequenceNumber() {
        return sequenceNumber.incrementAndGet() & 0xFFFFFF;
    }

    /**
     * Names the dispatcher that receives the payloads of the given type.
     */
    synchronized void registerDispatcher(Packet.PacketType type, MeshDispatcher dispatcher) {
        dispatchers.put(type, dispatcher);
    }

    /**
     * Puts a packet on the bearer, framed as MTL. Called for every send and resend of a packet.
     */
    void storePacket(Packet packet) {
        byte[] payload = packet.toByteArray();
        MeshDispatcher dispatcher = getDispatcher(packet.getType());
        try {
            if (dispatcher != null) {
                dispatcher.encode(payload);
            }
        } catch (CodecException e) {
            Log.e("Mesh:Session", "Packet not sent: " + e.getMessage());
            return;
        }
        byte[] frame = new byte[payload.length + 1];
        frame[0] = (byte) packet.getType().ordinal();
        System.arraycopy(payload, 0, frame, 1, payload.length);
        PowerLock.writePacket(frame);
    }

    /**
     * Takes an MTL frame received from the bearer and passes its payload to the dispatcher of its
     * type. The frame's expected response field carries the signal strength it was received with.
     * Frames of an unknown type, or that the dispatcher cannot decode, are dropped.
     */
    void handlePacket(Packet packet) {
        byte[] frame = packet.toByteArray();
        if (frame.length < 2 || frame[0] < 0 || frame[0] >= Packet.PacketType.values().length) {
            return;
        }
        Packet.PacketType type = Packet.PacketType.values()[frame[0]];
        MeshDispatcher dispatcher = getDispatcher(type);
        if (dispatcher == null) {
            return;
        }
        byte[] payload = new byte[frame.length - 1];
        System.arraycopy(frame, 1, payload, 0, payload.length);
        try {
            payload = dispatcher.decode(payload);
        } catch (CodecException e) {
            Log.e("Mesh:Session", "Packet dropped: " + e.getMessage());
            return;
        }
        dispatcher.dispatchReceive(new Packet(type, payload, packet.getExpectedResponse(),
                (byte) packet.getFlags(), packet.getUniqueHandle()));
    }

    synchronized MeshDispatcher getDispatcher(Packet.PacketType type) {
        return dispatchers.get(type);
    }
}
