/*
 * Builds a 15-byte MASP packet field by field and checks its raw bytes, then writes it to a Parcel
 * and reads it back through CREATOR. The test then checks that the type, unique handle, remaining
 * count and each field survive the round trip.
 */
package com.calterex.internal.mesh_le;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PacketTest {

    @Test
    public void packetBuiltInMeshOrderIsParsedBackAfterAParcel() {
        // 15 bytes hold 1 type byte + a 4-byte int + an 8-byte long + 2 bytes.
        Packet packet = new Packet(Packet.PacketType.MASP, 15);
        packet.setByte((byte) 2, 0);
        packet.setInt(0x12345678, 1, 4, true);
        packet.setLong(0x0102030405060708L, 5, 8, true);
        // With the flag set, the two bytes are stored reversed, as 2, 1.
        packet.setBytes(new byte[] {1, 2}, 0, 13, 2, true);

        // Mesh order puts the least significant byte first.
        assertArrayEquals(new byte[] {2, 0x78, 0x56, 0x34, 0x12, 8, 7, 6, 5, 4, 3, 2, 1, 2, 1}, packet.toByteArray());

        Parcel parcel = Parcel.obtain();
        packet.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the start of what was just written.
        parcel.setDataPosition(0);
        Packet parsed = Packet.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertEquals(Packet.PacketType.MASP, parsed.getType());
        assertEquals(packet.getUniqueHandle(), parsed.getUniqueHandle());
        assertEquals(packet.getRemaining(), parsed.getRemaining());
        assertEquals(0x12345678, parsed.getInt(1, 4, true));
        assertEquals(0x0102030405060708L, parsed.getLong(5, 8, true));
        // Read without mesh order, the bytes 8, 7 at offset 5 give 0x0807, the first byte being
        // the most significant.
        assertEquals(0x0807, parsed.getShort(5, 2, false));
        assertArrayEquals(new byte[] {1, 2}, parsed.getBytes(13, 2, true));
    }
}
