package com.calterex.internal.mesh_le;

import android.os.Bundle;

/**
 * Sends configuration commands to mesh devices over Bluetooth.
 */
public final class BleCommandSender {

    /**
     * Opcode of the configuration model's reset: the device forgets its network and returns to
     * the unassociated state.
     */
    static final byte OPCODE_RESET_DEVICE = 0x04;

    private BleCommandSender() {
    }

    /**
     * Sends the reset command to a device, once and without waiting for an answer.
     *
     * @param deviceId The device to reset.
     */
    public static void sendCommand(int deviceId) {
        Packet packet = BleDataSender.mcpPacket(deviceId, OPCODE_RESET_DEVICE, 0);
        Bundle stateData = new Bundle();
        stateData.putInt("DEVICEID", deviceId);
        Session.getInstance().getDispatcher(Packet.PacketType.MCP).dispatchSend(packet, 0, stateData, 0);
    }
}
