package com.calterex.internal.mesh_le;

/**
 * Reads and writes multi-byte values in byte arrays. The network flag selects the mesh's own
 * byte order, least significant byte first; without it values are read and written most
 * significant byte first.
 */
public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * Reads a value of up to 8 bytes.
     *
     * @param data Source array.
     * @param offset Position of the first byte.
     * @param length Number of bytes to read.
     * @param network True when the bytes are least significant first.
     * @return The value, unsigned within its length.
     */
    public static long readLong(byte[] data, int offset, int length, boolean network) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            int index = network ? offset + length - 1 - i : offset + i;
            value = (value << 8) | (data[index] & 0xFF);
        }
        return value;
    }

    public static int readInt(byte[] data, int offset, int length, boolean network) {
        return (int) readLong(data, offset, length, network);
    }

    public static short readShort(byte[] data, int offset, int length, boolean network) {
        return (short) readLong(data, offset, length, network);
    }

    /**
     * Writes the low size bytes of a value.
     *
     * @param value Value to write.
     * @param data Target array.
     * @param offset Position of the first byte.
     * @param size Number of bytes to write.
     * @param network True to write the least significant byte first.
     */
    public static void writeLong(long value, byte[] data, int offset, int size, boolean network) {
        for (int i = 0; i < size; i++) {
            int index = network ? offset + i : offset + size - 1 - i;
            data[index] = (byte) (value >> (8 * i));
        }
    }

    public static void writeInt(int value, byte[] data, int offset, int size, boolean network) {
        writeLong(value, data, offset, size, network);
    }

    /**
     * Copies size bytes into the target, in reverse order when network is true.
     */
    public static void writeBytes(byte[] source, int index, byte[] target, int offset, int size, boolean network) {
        copy(source, index, target, offset, size, network);
    }

    /**
     * Copies length bytes from source to target, reversing their order when reverse is true.
     */
    public static void copy(byte[] source, int sourceOffset, byte[] target, int targetOffset, int length, boolean reverse) {
        for (int i = 0; i < length; i++) {
            target[targetOffset + (reverse ? length - 1 - i : i)] = source[sourceOffset + i];
        }
    }

    /**
     * Reverses the array in place.
     */
    public static void reverse(byte[] data) {
        for (int i = 0, j = data.length - 1; i < j; i++, j--) {
            byte swap = data[i];
            data[i] = data[j];
            data[j] = swap;
        }
    }

    /**
     * Turns the array between the two byte orders, in place.
     */
    public static void convertByteOrder(byte[] data) {
        reverse(data);
    }
}
