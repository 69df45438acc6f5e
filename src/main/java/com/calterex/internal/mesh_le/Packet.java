package com.calterex.internal.mesh_le;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Represents a packet of data sent or received. Additional information such as the number of
 * permissible retries and the response timeout is included.
 */
final class Packet implements Parcelable {

    // Thread-safe ID counter.
    private static AtomicLong uniqueIdCounter = new AtomicLong(0);

    // Notional category of packet payload, ie. below the Mesh header.
    protected enum PacketType {
        UNKNOWN, MTL, MASP, MCP
    }

    // Packet payload as byte array.
    private byte[] payload;

    // Number of retries permitted in-case of error.
    private int remaining;

    // Timeout taken from the session on creation, used as the retry delay.
    private long timestamp;

    // Opcode of expected response.
    private int expectedResponse;

    // Uniquely identifies a packet, stays the same for all copies of same packet.
    private long uniqueHandle;

    // The 'type' the packet payload represents.
    private PacketType type;

    // Mesh transport flags
    private int flags;

    /**
     * Internal constructor.
     *
     * @param type Notional category of packet.
     * @param length Length of payload.
     */
    Packet(PacketType type, int length) {
        this.type = type;
        this.payload = new byte[length];
        // Retries and timeout are read from the Session once, here, so later Session changes do
        // not affect packets that already exist.
        remaining = Session.getInstance().getRetries();
        timestamp = Session.getInstance().getTimeout();
        expectedResponse = 0;
        // The counter starts at 0 and is incremented before use, so the first handle is 1 and
        // these constructors never hand out 0 until the counter wraps.
        uniqueHandle = uniqueIdCounter.incrementAndGet();
    }

    /**
     * Internal constructor.
     *
     * @param type Notional category of payload
     * @param data Payload data
     * @param expectedResponse Expected response
     */
    Packet(PacketType type, byte[] data, int expectedResponse) {
        this.type = type;
        payload = new byte[data.length];
        // The payload is copied, so later writes to the caller's array do not change this packet,
        // and writes to this packet do not change the caller's array.
        System.arraycopy(data, 0, payload, 0, data.length);
        remaining = Session.getInstance().getRetries();
        timestamp = Session.getInstance().getTimeout();
        this.expectedResponse = expectedResponse;
        uniqueHandle = uniqueIdCounter.incrementAndGet();
    }

    /**
     * Internal constructor.
     *
     * @param type Notional category of payload.
     * @param data Packet payload data.
     * @param expectedRsp Expected response opcode.
     * @param flags Transport flags.
     * @param handle Unique handle to assign.
     */
    Packet(PacketType type, byte[] data, int expectedRsp, byte flags, long handle) {
        this.type = type;
        payload = new byte[data.length];
        System.arraycopy(data, 0, payload, 0, data.length);
        remaining = Session.getInstance().getRetries();
        timestamp = Session.getInstance().getTimeout();
        expectedResponse = expectedRsp;
        this.flags = flags;
        // The handle is supplied by the caller and the shared counter is not advanced, so a packet
        // rebuilt from another keeps the same identity.
        uniqueHandle = handle;
    }

    /**
     * Parcelable constructor.
     *
     * @param in Parcel
     */
    Packet(Parcel in) {
        // Fields are read by position and must stay in the same order as writeToParcel. The type
        // travels as its ordinal, so reordering PacketType changes the type a parcel decodes to.
        type = PacketType.values()[in.readInt()];
        payload = in.createByteArray();
        remaining = in.readInt();
        timestamp = in.readLong();
        expectedResponse = in.readInt();
        uniqueHandle = in.readLong();
        flags = in.readInt();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror Packet(Parcel) exactly.
        dest.writeInt(type.ordinal());
        dest.writeByteArray(payload);
        dest.writeInt(remaining);
        dest.writeLong(timestamp);
        dest.writeInt(expectedResponse);
        dest.writeLong(uniqueHandle);
        dest.writeInt(this.flags);
    }

    /**
     * Creator used by this class to write & read parcels.
     */
    static final Parcelable.Creator<Packet> CREATOR = new Parcelable.Creator<Packet>() {

        public Packet createFromParcel(Parcel in) {
            return new Packet(in);
        }

        public Packet[] newArray(int size) {
            return new Packet[size];
        }
    };

    /**
     * Returns notional, ie. non-Mesh specific, type of packet.
     */
    PacketType getType() {
        return type;
    }

    /**
     * Returns the number of times the packet can be retransmitted.
     */
    int getRemaining() {
        return remaining;
    }

    /**
     * Returns the timeout taken from the session when the packet was created.
     */
    long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns expected response opcode.
     */
    int getExpectedResponse() {
        return expectedResponse;
    }

    /**
     * Returns transport flag(s)
     * 
     * @return Transport flags
     */
    int getFlags() {
        return flags;
    }

    /**
     * Returns the unique ID of the packet.
     */
    long getUniqueHandle() {
        return uniqueHandle;
    }

    /**
     * Decrements the number of retries by one if appropriate, ie. greater than 0.
     *
     * @return Returns the number of retries remaining.
     */
    int decrementRemaining() {
        // Remaining never goes below 0. Once it reaches 0, each further call returns 0 again.
        if (remaining > 0) {
            remaining--;
        }
        return remaining;
    }

    /**
     * Returns the packet payload length.
     */
    int getLength() {
        return payload.length;
    }

    /**
     * Writes a byte array into the packet at the given offset.
     * 
     * @param in Data to write
     * @param offset Start position in the input array
     * @param start Start position in packet's byte array
     * @param length number of bytes to write
     */
    void writeBytes(byte[] in, int offset, int start, int length) {
        // System.arraycopy throws IndexOutOfBoundsException if either range runs past its array.
        // The payload never grows.
        System.arraycopy(in, offset, payload, start, length);
    }

    /**
     * Returns a copy of the packet payload.
     *
     * @return Byte array
     */
    byte[] toByteArray() {
        // A copy is returned, so callers cannot alter the payload through it.
        byte[] copy = new byte[payload.length];
        System.arraycopy(payload, 0, copy, 0, copy.length);
        return copy;
    }

    /**
     * Extracts a byte array from the packet.
     * 
     * @param offset Offset within the byte array
     * @param out Output buffer
     * @param start Start position in output buffer
     * @param length Number of bytes to read
     */
    void readBytes(int offset, byte[] out, int start, int length) {
        // Throws IndexOutOfBoundsException if offset + length runs past the payload or start +
        // length runs past out.
        System.arraycopy(payload, offset, out, start, length);
    }

    /**
     * Returns the byte value from packet.
     * 
     * @param offset Int offset within packet payload
     * @return Byte value
     */
    byte getByte(int offset) {
        // Throws ArrayIndexOutOfBoundsException for an offset outside 0 to length - 1.
        return payload[offset];
    }

    /**
     * Returns a 16-bit (Short) of type length and given byte order
     * 
     * @param offset Int offset within packet payload
     * @param length Number of bytes to read
     * @param network Byte order flag
     * @return Value
     */
    short getShort(int offset, int length, boolean network) {
        return ByteUtils.readShort(payload, offset, length, network);
    }

    /**
     * Returns a 32-bit (Int) of type length and given byte order.
     * 
     * @param offset Int offset within packet payload
     * @param length Number of bytes to read
     * @param network Byte order flag
     * @return Value
     */
    int getInt(int offset, int length, boolean network) {
        return ByteUtils.readInt(payload, offset, length, network);
    }

    /**
     * Returns a 64-bit (Long) of type length and given byte order.
     * 
     * @param offset Int offset within packet payload
     * @param length Number of bytes to read
     * @param network Byte order flag
     * @return Value
     */
    long getLong(int offset, int length, boolean network) {
        return ByteUtils.readLong(payload, offset, length, network);
    }

    /**
     * Returns a new byte array containing the packet contents in given byte order.
     * 
     * @param offset Int offset within packet payload
     * @param length Number of bytes to copy
     * @param network Byte order flag
     * @return Value
     */
    byte[] getBytes(int offset, int length, boolean network) {
        byte[] output = new byte[length];
        System.arraycopy(payload, offset, output, 0, length);
        // The reversal applies only to the copy. With network true, payload bytes {0x01, 0x02}
        // come back as {0x02, 0x01}, and the payload is left unchanged.
        if (network == true) {
            ByteUtils.reverse(output);
        }
        return output;
    }

    /**
     * Sets the byte value in the packet.
     * 
     * @param value Value to write
     * @param offset Int offset within packet payload
     */
    void setByte(byte value, int offset) {
        payload[offset] = value;
    }

    /**
     * Writes the lower order bits of a 64-bit value to the packet.
     * 
     * @param value Value to write
     * @param offset Int offset within packet payload
     * @param size Number of bytes to write
     * @param network Byte order flag
     */
    void setLong(long value, int offset, int size, boolean network) {
        ByteUtils.writeLong(value, payload, offset, size, network);
    }

    /**
     * Writes the lower order bits of a 32-bit value to the packet.
     * 
     * @param value Value to write
     * @param offset Int offset within packet payload
     * @param size Number of bytes to write
     * @param network Byte order flag
     */
    void setInt(int value, int offset, int size, boolean network) {
        ByteUtils.writeInt(value, payload, offset, size, network);
    }

    /**
     * Copies the contents of the given byte array into the packet.
     * 
     * @param array Source data
     * @param index Start position in the source array
     * @param offset Int offset within packet payload
     * @param size Number of bytes to write
     * @param network Byte order flag
     */
    void setBytes(byte[] array, int index, int offset, int size, boolean network) {
        ByteUtils.writeBytes(array, index, payload, offset, size, network);
    }
}
