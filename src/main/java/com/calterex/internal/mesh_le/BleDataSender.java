package com.calterex.internal.mesh_le;

import android.os.Bundle;

import java.util.Arrays;

/**
 * Sends data model blocks to mesh devices over Bluetooth, as MCP packets.
 * <p>
 * An MCP packet is an 8-byte header followed by the parameters of its opcode: the 24-bit
 * sequence number (bytes 0-2), the source device id (3-4), the destination device id (5-6) and
 * the opcode (7), all least significant byte first.
 */
public final class BleDataSender {

    /**
     * Device id of this controller, the source of the packets it sends.
     */
    public static int defaultDeviceId = 0x8000;

    /**
     * Opcode of a data block; a device answers an acknowledged block with a block of its own.
     */
    static final byte OPCODE_DATA_BLOCK = 0x70;
    /**
     * A data block carries 10 octets.
     */
    static final int DATA_BLOCK_SIZE = 10;

    private BleDataSender() {
    }

    /**
     * Sends a data block to a device. Data shorter than a block is padded with zeroes, longer data
     * is cut to the block size.
     *
     * @param deviceId Target device.
     * @param data The data to send.
     * @param requestAcknowledgment True to wait for the device's answering block (reported with
     *                              message 214), false to send once and forget.
     * @return The request id of the send.
     */
    public static int sendData(int deviceId, byte[] data, boolean requestAcknowledgment) {
        Packet packet = mcpPacket(deviceId, OPCODE_DATA_BLOCK, DATA_BLOCK_SIZE);
        packet.setBytes(Arrays.copyOf(data, DATA_BLOCK_SIZE), 0, 8, DATA_BLOCK_SIZE, true);
        Bundle stateData = new Bundle();
        stateData.putInt("DEVICEID", deviceId);
        // State 1 waits for the expected opcode; state 0 sends and completes at once.
        return Session.getInstance().getDispatcher(Packet.PacketType.MCP)
                .dispatchSend(packet, requestAcknowledgment ? 1 : 0, stateData, OPCODE_DATA_BLOCK & 0xFF);
    }

    /**
     * Builds an MCP packet from this controller to the device, with room for the parameters.
     */
    static Packet mcpPacket(int deviceId, byte opcode, int parameterLength) {
        Packet packet = new Packet(Packet.PacketType.MCP, 8 + parameterLength);
        packet.setInt(Session.getInstance().nextSequenceNumber(), 0, 3, true);
        packet.setInt(defaultDeviceId, 3, 2, true);
        packet.setInt(deviceId, 5, 2, true);
        packet.setByte(opcode, 7);
        return packet;
    }
}
