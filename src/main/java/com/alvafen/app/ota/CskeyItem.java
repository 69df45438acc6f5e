package com.alvafen.app.ota;

/**
 * One CS key definition from the cs-key database: its name, its key id, where it sits in the CS
 * block (offset, in bytes) and its length in bytes. The value is filled from the device before the
 * key is merged into the image.
 */
public class CskeyItem {
    public final String name;
    public final int id;
    public final int offset;
    public final int length;
    public final byte[] value;

    public CskeyItem(String name, int id, int offset, int length) {
        this.name = name;
        this.id = id;
        this.offset = offset;
        this.length = length;
        this.value = new byte[Math.max(length, 0)];
    }
}
