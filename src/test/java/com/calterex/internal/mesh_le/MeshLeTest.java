/*
 * Runs MeshLe under Robolectric with a main-looper Handler that copies each status message into a
 * list, then feeds MTL frames straight into the Session singleton and waits for messages by their
 * what code. Two tests walk an association exchange for one device, identified by its UUID hash:
 * one through to the device's id, one to an abort. The third sends a data request and answers it
 * with an MCP block. The receive helpers build frames byte by byte, and awaitMessage idles the
 * main looper and polls the list for up to five seconds.
 */
package com.calterex.internal.mesh_le;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the mesh as MeshService joins it: MTL frames come in through the session (as from a
 * bridge or an advert) and the status messages reach the service's handler.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MeshLeTest {

    /**
     * Filled by the handler while awaitMessage idles the looper, and drained by awaitMessage,
     * which removes each match so a later wait cannot return a message that was already consumed.
     */
    private final List<Message> messages = new ArrayList<Message>();
    private MeshLe meshLe;

    @Before
    public void setUp() {
        meshLe = new MeshLe(RuntimeEnvironment.getApplication());
        meshLe.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a Message after handleMessage returns, so storing msg itself
                // would leave its what and data cleared; a copy keeps them.
                Message copy = Message.obtain();
                copy.copyFrom(msg);
                messages.add(copy);
            }
        });
        meshLe.setNetworkKey("passphrase");
    }

    @Test
    public void associationExchangesKeysAndGivesTheDeviceItsId() throws Exception {
        // The request uses UUID hash 0x1234567 and asks for device id 0x8001, which the final
        // DEVICEID check expects back.
        meshLe.sendRequest(0x1234567, 0, false, 0x8001);
        // The same hash as 0x01234567 written least significant byte first: 0x67, 0x45, 0x23,
        // 0x01.
        byte[] hash = {0x67, 0x45, 0x23, 0x01};
        // An opcode 3 reply with parameter 1 is expected to produce message 216, carrying the hash
        // and PROGRESSINFO 9.
        receiveMasp(3, hash, (byte) 1);
        Message progress = awaitMessage(216);
        assertEquals(0x1234567, progress.getData().getInt("UUIDHASH31"));
        assertEquals(9, progress.getData().getInt("PROGRESSINFO"));

        // The device's side: its public key in six parts, then a confirmation of that key under
        // its random, then the random itself, then the acknowledgements.
        byte[] key = new byte[48];
        System.arraycopy(SecurityUtils.randomKeyPartA(), 0, key, 0, 24);
        System.arraycopy(SecurityUtils.randomKeyPartB(), 0, key, 24, 24);
        // 48 key bytes go out as six parts of eight; each part's parameters are its index followed
        // by key bytes part * 8 to part * 8 + 7, so part 2 carries bytes 16 to 23.
        for (int part = 0; part < 6; part++) {
            byte[] parameters = new byte[9];
            parameters[0] = (byte) part;
            System.arraycopy(key, part * 8, parameters, 1, 8);
            receiveMasp(5, hash, parameters);
        }
        byte[] random = {9, 8, 7, 6, 5, 4, 3, 2};
        // Laid out as the prefix, two bytes (the first set to 1, the second left 0), the 48-byte
        // key, then eight bytes left zero.
        byte[] confirmed = new byte[UuidRegistry.prefix.length + 2 + 48 + 8];
        ByteUtils.copy(UuidRegistry.prefix, 0, confirmed, 0, UuidRegistry.prefix.length, true);
        confirmed[UuidRegistry.prefix.length] = 1;
        System.arraycopy(key, 0, confirmed, UuidRegistry.prefix.length + 2, 48);
        receiveMasp(7, hash, SecurityUtils.computeConfirmation(confirmed, random, 8));
        receiveMasp(9, hash, random);
        receiveMasp(11, hash, (byte) 0);
        receiveMasp(13, hash, (byte) 0);
        receiveMasp(13, hash, (byte) 1);

        // A successful association is expected to report message 102 with the device id given to
        // sendRequest.
        assertEquals(0x8001, awaitMessage(102).getData().getInt("DEVICEID"));
    }

    @Test
    public void associationOfAnUnofferedTypeAborts() throws Exception {
        meshLe.sendRequest(0x7654321, 0, false, 0x8002);
        // Parameter 3 instead of 1 in the opcode 3 reply is expected to end in message 103 for
        // that hash; the bytes are 0x07654321 written least significant first.
        receiveMasp(3, new byte[] {0x21, 0x43, 0x65, 0x07}, (byte) 3);
        assertEquals(0x7654321, awaitMessage(103).getData().getInt("UUIDHASH31"));
    }

    @Test
    public void dataBlockReachesTheDataModelHandlerAndCompletesTheWaitingRequest() {
        byte[] block = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // The returned id is expected to come back as MESHREQUESTID on the answer.
        int requestId = BleDataSender.sendData(0x8005, new byte[] {0x11}, true);
        // Answer from 0x8005 to 0x8000: sequence, source, destination, opcode, then the block in
        // mesh order.
        receive(Packet.PacketType.MCP, 1, 0, 0, 0x05, 0x80, 0x00, 0x80, 0x70, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1);
        // The source bytes 0x05, 0x80 read as 0x8005, and the block sent as 10 down to 1 is
        // expected back as 1 to 10.
        Message answer = awaitMessage(214);
        assertEquals(0x8005, answer.getData().getInt("DEVICEID"));
        assertEquals(requestId, answer.getData().getInt("MESHREQUESTID"));
        assertArrayEquals(block, answer.getData().getByteArray("DATA"));

        // A packet shorter than the MCP header is dropped; a block nobody waits for is still
        // reported.
        receive(Packet.PacketType.MCP, 1, 0, 0, 0x06);
        // Sequence 2 from 0x8006; had the short packet just before it been reported, its 214
        // message would be found first and the 0x8006 check would fail.
        receive(Packet.PacketType.MCP, 2, 0, 0, 0x06, 0x80, 0x00, 0x80, 0x70, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1);
        Message unsolicited = awaitMessage(214);
        assertEquals(0x8006, unsolicited.getData().getInt("DEVICEID"));
        // No request is waiting on this block, so its request id is expected to be 0.
        assertEquals(0, unsolicited.getData().getInt("MESHREQUESTID"));
    }

    /**
     * A MASP packet from the device: opcode, uuid hash, parameters. The pause lets the machine
     * send its reply before the device answers it.
     */
    private void receiveMasp(int opcode, byte[] hash, byte... parameters) throws InterruptedException {
        // Five leading slots: the opcode, then four hash bytes; hash must hold at least four
        // bytes.
        int[] payload = new int[5 + parameters.length];
        payload[0] = opcode;
        for (int i = 0; i < 4; i++) {
            payload[1 + i] = hash[i];
        }
        for (int i = 0; i < parameters.length; i++) {
            payload[5 + i] = parameters[i];
        }
        receive(Packet.PacketType.MASP, payload);
        Thread.sleep(100);
    }

    private void receive(Packet.PacketType type, int... payload) {
        byte[] frame = new byte[payload.length + 1];
        // The inner packet type goes first, as its ordinal; the int payload values are then cast
        // to bytes, so 0x80 is kept as the single byte 0x80.
        frame[0] = (byte) type.ordinal();
        for (int i = 0; i < payload.length; i++) {
            frame[i + 1] = (byte) payload[i];
        }
        Session.getInstance().handlePacket(new Packet(Packet.PacketType.MTL, frame, -60));
    }

    private Message awaitMessage(int what) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Robolectric's main looper does not run posted messages by itself, so idling it here
            // is what makes the handler fill the list.
            shadowOf(Looper.getMainLooper()).idle();
            for (Message message : messages) {
                if (message.what == what) {
                    // Removing inside the for-each is allowed only because the method returns
                    // right away; continuing the loop would throw ConcurrentModificationException.
                    messages.remove(message);
                    return message;
                }
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        // Fails the test after five seconds; the null return only satisfies the compiler.
        assertTrue("No message " + what, false);
        return null;
    }
}
