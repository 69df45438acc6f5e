package com.calterex.internal.mesh_le;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.calterex.csrmesh2.LeScanCallback;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * The Bluetooth LE mesh behind MeshService: it starts the MASP (association) and MCP (model
 * messages) dispatchers, passes adverts and bridge data to them and drives the bearer
 * ({@link PowerLock}). Status messages go to the handler given with setHandler.
 */
public class MeshLe {

    /**
     * 16-bit UUID of the mesh service, least significant byte first as it appears in adverts.
     */
    private static final byte[] MESH_SERVICE_UUID = {(byte) 0xF1, (byte) 0xFE};
    private static final int AD_TYPE_UUID16_INCOMPLETE = 0x02;
    private static final int AD_TYPE_UUID16_COMPLETE = 0x03;
    private static final int AD_TYPE_SERVICE_DATA = 0x16;

    static {
        // Data blocks, received alone or as the answer to an acknowledged block.
        McpMessageProcessor.register(BleDataSender.OPCODE_DATA_BLOCK, 214)
                .addField(McpMessageProcessor.FieldType.BYTE_ARRAY, 8, BleDataSender.DATA_BLOCK_SIZE, "DATA");
    }

    private final Context context;
    private final MaspDispatcher maspDispatcher = new MaspDispatcher();
    private final McpDispatcher mcpDispatcher = new McpDispatcher();

    public MeshLe(Context context) {
        this.context = context;
        Session.getInstance().registerDispatcher(Packet.PacketType.MASP, maspDispatcher);
        Session.getInstance().registerDispatcher(Packet.PacketType.MCP, mcpDispatcher);
    }

    /**
     * Sets the handler that receives the status messages, and starts the bearer and the
     * dispatchers on first call.
     */
    public void setHandler(Handler handler) {
        PowerLock.initialize(context, handler);
        maspDispatcher.startWithCallback(handler);
        mcpDispatcher.startWithCallback(handler);
    }

    public void connect(BluetoothDevice bluetoothDevice) {
        PowerLock.queueConnection(bluetoothDevice);
    }

    public void stop() {
        PowerLock.stop();
    }

    /**
     * @param restoreDualRole True to receive the bridges' notifications, so that data flows both
     *                        ways; false to only write to them.
     * @param restoreFactory True to allow scanning again, as it is by default.
     */
    public void configure(boolean restoreDualRole, boolean restoreFactory) {
        PowerLock.setNotifyMode(restoreDualRole);
        if (restoreFactory) {
            PowerLock.setScanAllowed(true);
        }
    }

    public void setScanCallback(LeScanCallback callback) {
        PowerLock.setScanListener(callback);
    }

    /**
     * Takes an advert seen while scanning. A mesh packet in the advert's mesh service data goes
     * into the mesh; a device that lists the mesh service is a bridge that may be connected to.
     *
     * @param bluetoothDevice The advertising device.
     * @param data The advert (scan record).
     * @param dataLength The signal strength the advert was received with.
     * @return True when the advert carried a mesh packet.
     */
    public boolean sendData(BluetoothDevice bluetoothDevice, byte[] data, int dataLength) {
        boolean meshPacket = false;
        int index = 0;
        while (data != null && index + 1 < data.length) {
            int length = data[index] & 0xFF;
            if (length == 0 || index + 1 + length > data.length) {
                break;
            }
            int type = data[index + 1] & 0xFF;
            if (type == AD_TYPE_SERVICE_DATA && length > 3
                    && data[index + 2] == MESH_SERVICE_UUID[0] && data[index + 3] == MESH_SERVICE_UUID[1]) {
                PowerLock.writePacket(Arrays.copyOfRange(data, index + 4, index + 1 + length), dataLength);
                meshPacket = true;
            } else if (type == AD_TYPE_UUID16_INCOMPLETE || type == AD_TYPE_UUID16_COMPLETE) {
                for (int uuid = index + 2; uuid + 1 < index + 1 + length; uuid += 2) {
                    if (data[uuid] == MESH_SERVICE_UUID[0] && data[uuid + 1] == MESH_SERVICE_UUID[1]) {
                        PowerLock.onScanResult2(new DiscoveredDevice(bluetoothDevice, dataLength,
                                SystemClock.elapsedRealtimeNanos()));
                    }
                }
            }
            index += length + 1;
        }
        return meshPacket;
    }

    /**
     * Starts or stops the continuous scan that brings in adverts.
     */
    public void setEnabled(boolean enabled) {
        PowerLock.requestScan(enabled);
    }

    /**
     * Pausing stops a requested scan and allows no new one until resumed.
     */
    public void setPaused(boolean paused) {
        PowerLock.setScanAllowed(!paused);
    }

    /**
     * Reports (true) or ignores (false) the adverts of unassociated devices: their UUID (message
     * 101) and their name and appearance (message 100).
     */
    public void setDeviceDiscoveryEnabled(boolean enabled) {
        maspDispatcher.discoveryEnabled = enabled;
    }

    /**
     * Associates a device with the network: sends the association request to the device with the
     * UUID hash, then runs the key exchange (progress with message 216) and gives it the device
     * id and the network key (message 102 when done, 103 when it failed).
     *
     * @param meshRequestOp The device's 31-bit UUID hash (see {@link #uuidToInt}).
     * @param meshRequestUUID The authorisation code sent with the request, 0 for none.
     * @param force Whether the device must check the authorisation code.
     * @param index The device id to give the device.
     * @return The request id.
     */
    public int sendRequest(int meshRequestOp, long meshRequestUUID, boolean force, int index) {
        byte[] uuidHash = new byte[4];
        ByteUtils.writeInt(meshRequestOp, uuidHash, 0, 4, true);
        // Opcode 2, uuid hash at 1-4, authorisation code at 5-12, its flag at 13, retry count at 14.
        Packet request = new Packet(Packet.PacketType.MASP, 15);
        request.setByte((byte) 2, 0);
        request.setBytes(uuidHash, 0, 1, 4, false);
        request.setLong(meshRequestUUID, 5, 8, true);
        request.setByte((byte) (force ? 1 : 0), 13);
        request.setByte((byte) 0, 14);
        Bundle stateData = new Bundle();
        stateData.putByteArray("UUIDHASH31", uuidHash);
        stateData.putInt("DEVICEID", index);
        return maspDispatcher.dispatchSend(request, 3, stateData, 0);
    }

    /**
     * Derives the 16-byte network key from the pass phrase (the last 16 bytes of its SHA-256) and
     * stores it as "NETKEY".
     */
    public void setNetworkKey(String networkKey) {
        byte[] digest = SecurityUtils.sha256(networkKey.getBytes(StandardCharsets.UTF_8));
        KeyStorage.setKey("NETKEY", Arrays.copyOfRange(digest, digest.length - 16, digest.length));
    }

    public void setTimeout(long timeout) {
        Session.getInstance().setTimeout(timeout);
    }

    /**
     * Returns the 31-bit hash of a device UUID, the same hash the association packets carry. The
     * UUID travels least significant byte first, so its bytes are hashed in that order.
     */
    public static int uuidToInt(UUID uuid) {
        byte[] bytes = new byte[16];
        ByteUtils.writeLong(uuid.getMostSignificantBits(), bytes, 0, 8, false);
        ByteUtils.writeLong(uuid.getLeastSignificantBits(), bytes, 8, 8, false);
        return (int) SecurityUtils.computeHash(bytes, true, true);
    }

    /**
     * Runs the association state machines, one per device, keyed by the device's UUID hash.
     */
    static final class MaspDispatcher extends MeshDispatcher {

        volatile boolean discoveryEnabled;

        MaspDispatcher() {
            super(true);
        }

        @Override
        int getDeviceId(Packet packet) {
            return uuidHash(packet);
        }

        @Override
        int getRxDeviceId(Packet packet) {
            return uuidHash(packet);
        }

        @Override
        StateMachine createMachine(int deviceId, long machineId) {
            return new MaspStateMachine(deviceId, machineId, workerHandler);
        }

        /**
         * Drops empty packets, and the adverts of unassociated devices (opcodes 0 and 1) while
         * discovery is off.
         */
        @Override
        boolean shouldIgnore(Packet packet) {
            return packet.getLength() < 5 || (packet.getByte(0) <= 1 && !discoveryEnabled);
        }

        @Override
        long computeMachineId(int deviceId, Packet packet, boolean isSending) {
            return deviceId;
        }

        /**
         * The UUID advert (opcode 1) carries the UUID itself at 1-16; every other MASP packet
         * carries its hash at 1-4.
         */
        private static int uuidHash(Packet packet) {
            if (packet.getLength() >= 17 && packet.getByte(0) == 1) {
                return (int) SecurityUtils.computeHash(packet.getBytes(1, 16, false), false, true);
            }
            return packet.getLength() >= 5 ? packet.getInt(1, 4, true) : 0;
        }
    }

    /**
     * Runs the MCP state machines, one per device, keyed by the device id: the destination of a
     * sent packet, the source of a received one, so that an answer reaches the machine waiting
     * for it.
     */
    static final class McpDispatcher extends MeshDispatcher {

        McpDispatcher() {
            super(true);
        }

        @Override
        int getDeviceId(Packet packet) {
            return packet.getLength() >= 8 ? packet.getInt(3, 2, true) : 0;
        }

        @Override
        int getRxDeviceId(Packet packet) {
            return packet.getInt(5, 2, true);
        }

        @Override
        StateMachine createMachine(int deviceId, long machineId) {
            return new McpStateMachine(deviceId, machineId, workerHandler);
        }

        /**
         * Drops packets shorter than the MCP header.
         */
        @Override
        boolean shouldIgnore(Packet packet) {
            return packet.getLength() < 8;
        }

        @Override
        long computeMachineId(int deviceId, Packet packet, boolean isSending) {
            return deviceId;
        }
    }

    /**
     * In its idle state (2) it passes every received packet to the model processor registered
     * for its opcode; in state 1 it waits for the expected opcode, which the state machine
     * dispatches the same way.
     */
    static final class McpStateMachine extends StateMachine {

        private static final int IDLE = 2;

        McpStateMachine(int deviceId, long machineId, Handler notificationHandler) {
            super(IDLE, deviceId, machineId, notificationHandler);
            addTransaction(IDLE, "MCP:IDLE").addHandler((byte) 0, new ResponseHandler() {
                @Override
                Packet handle(Packet response, Bundle context) {
                    McpMessageProcessor.dispatch(response.getByte(7) & 0xFF, getHandler(), getUniqueHandle(), response);
                    complete();
                    return null;
                }
            });
        }

        /**
         * Every packet meets the single idle handler (0); in other states the opcode is
         * returned.
         */
        @Override
        int processPacket(Packet packet) {
            return getCurrentState() == IDLE ? 0 : packet.getByte(7) & 0xFF;
        }

        @Override
        void onCancelled() {
            Log.d("Mesh:McpStateMachine", "Request " + getUniqueHandle() + " cancelled");
        }

        /**
         * No answer came after the last retry: message 201 names the message that was expected.
         */
        @Override
        void onIdle() {
            McpMessageProcessor expected = McpMessageProcessor.lookup(getExpectedProcessorRsp());
            Message message = Message.obtain(getHandler(), 201);
            Bundle data = new Bundle();
            data.putInt("EXPECTEDMESSAGE", expected != null ? expected.getMessageWhat() : 0);
            data.putInt("DEVICEID", getDeviceId());
            data.putInt("MESHREQUESTID", getUniqueHandle());
            message.setData(data);
            message.sendToTarget();
        }

        /**
         * A resend goes out unchanged.
         */
        @Override
        void onPacket(Packet packet) {
        }
    }
}
