/*
 * Runs the host side of the mesh association exchange with one device, one opcode-keyed handler
 * per protocol state. Device advertisements are handled while in state 2. Starting at state 3, an
 * association response picks the confirmation layout, and the two sides swap public keys in 8-byte
 * chunks. Each side then sends a confirmation and its random value, and the host checks the
 * device's values. After that it sends the encrypted device ID and the two halves of the encrypted
 * network key. The handlers share the key buffers, counters and the UUID hash held in fields, so
 * each one depends on the ones before it having run in order. Progress, success and failure are
 * reported as Messages to the notification handler.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

/**
 * Wrapper around the state machine that handles the internals of the mesh authentication procedure.
 */
final class MaspStateMachine extends StateMachine {

    /**
     * Denominator for progress percentages; the steps used run from 1 to 11.
     */
    private final int progressSteps = 12;
    private static final SecureRandom random = new SecureRandom();
    /**
     * Four-byte hash placed at bytes 1 to 4 of every outgoing packet; it is set only when state 3
     * is entered.
     */
    private byte[] uuidHash;

    /**
     * Session-encrypted network key, sent as two 8-byte parts taken from offsets 0 and 8.
     */
    private byte[] encryptedNetworkKey;
    private byte[] encryptedDeviceId;

    /**
     * Read position in localPublicKey for the next outgoing public key chunk; it advances by 8 per
     * chunk.
     */
    private int keyOffset;
    /**
     * Count of remote public key bytes stored so far; divided by 8 it is the sequence number
     * expected next.
     */
    private int publicKeyOffset;
    /**
     * Sequence byte of the next outgoing chunk, shared by the public key and network key phases
     * and reset at the start of each.
     */
    private byte packetIndex;
    private byte[] localPublicKey;
    /**
     * The remote public key arrives as A (bytes 0 to 23) followed by B (bytes 24 to 47).
     */
    private byte[] remotePublicKeyB;
    private byte[] remotePublicKeyA;
    private byte[] remoteConfirm;
    private byte[] localConfirm;
    private byte[] localRandom;
    private byte[] sessionKey;
    /**
     * Expected number of remote public key chunks: 6 for association types 0 and 1.
     */
    private byte publicKeyPartCount;
    /**
     * Looked up from UuidRegistry by the device's hash; zero sets the peer flag byte in the
     * non-legacy confirmation data to 0.
     */
    private long peerId;

    /**
     * Whether the legacy layout of the confirmation data is used.
     */
    private boolean legacyMode;

    /**
     * Association type included in the confirmation data.
     */
    private byte assocType;
    
    /**
     * The device ID of the device that was authenticated by this authentication state machine.
     */
    private int deviceId;

    /**
     * Stateless handler instances that work on the outer fields; each is bound to one response
     * opcode in the constructor.
     */
    private final com.calterex.internal.mesh_le.State uuidHashSyncHandler = new UuidHashSyncHandler();
    private final ResponseHandler uuidHandler = new UuidHandler();
    private final ResponseHandler deviceInfoHandler = new DeviceInfoHandler();
    private final ResponseHandler assocResponseHandler = new AssociationResponseHandler();
    private final ResponseHandler publicKeyHandler = new PublicKeyHandler();
    private final ResponseHandler confirmResponseHandler = new ConfirmResponseHandler();
    private final ResponseHandler verifyConfirmHandler = new VerifyConfirmHandler();
    private final ResponseHandler retryNetworkKeyHandler = new RetryNetworkKeyHandler();
    private final ResponseHandler networkKeyAckHandler = new NetworkKeyAckHandler();

    /**
     * @param requestId Identifier of the mesh request.
     * @param timeout Timeout passed to the state machine.
     * @param notificationHandler Handler that receives the notifications.
     */
    MaspStateMachine(int requestId, long timeout, Handler notificationHandler) {
        // The first argument is passed to StateMachine with the same value as the state registered
        // for "MASP:IDLE".
        super(2, requestId, timeout, notificationHandler);

        uuidHash = null;
        keyOffset = 0;
        publicKeyOffset = 0;
        publicKeyPartCount = 0;
        localPublicKey = new byte[48];
        remotePublicKeyB = new byte[24];
        remotePublicKeyA = new byte[24];
        packetIndex = 0;
        localRandom = new byte[8];
        peerId = 0;
        legacyMode = false;

        // add the transactions and associated response handlers.
        addTransaction(2, "MASP:IDLE").
            addHandler((byte) 1, uuidHandler).
            addHandler((byte) 0, deviceInfoHandler);

        // Each association state N waits for the odd opcode that answers the even request it sent
        // (3 answers the association request, 5 answers 4, and so on up to 13 answering 12); the
        // listener on state 3 loads uuidHash when the exchange begins.
        addTransaction(3, "MASP:STATE_ASSOC_REQUEST_SENT").
        	setListener(uuidHashSyncHandler).
            addHandler((byte) 3, assocResponseHandler).
            markCompleted();

        addTransaction(4, "MASP:STATE_PUB_KEY_REQUEST_SENT").
            addHandler((byte) 5, publicKeyHandler).
            markCompleted();

        addTransaction(5, "MASP:STATE_CONFIRM_REQUEST_SENT").
            addHandler((byte) 7, confirmResponseHandler).
            markCompleted();

        addTransaction(6, "MASP:STATE_RANDOM_REQUEST_SENT").
            addHandler((byte) 9, verifyConfirmHandler).
            markCompleted();

        addTransaction(7, "MASP:WAIT_ID_DIST_ACK").
            addHandler((byte) 11, retryNetworkKeyHandler).
            markCompleted();

        addTransaction(8, "MASP:STATE_KEY_DISTRIBUTE_SENT").
            addHandler((byte) 13, networkKeyAckHandler);
    }

    @Override
    void reset(int state, long defaultTimeout) {
        super.reset(state, defaultTimeout);
    }

    /**
     * Determines if a response is handled by this state machine.
     *
     * @param packet The incoming packet.
     * @return handle value - taken as the opcode here.
     */
    @Override
    protected int processPacket(Packet packet) {

        // Returns the first byte, the response opcode, as an int; the byte is sign-extended, so
        // opcodes of 0x80 and above come out negative.
        int action = packet.getByte(0);
        return action;
    }

    /**
     * Builds a 15-byte opcode-4 packet carrying the next 8 bytes of the local public key at bytes
     * 6 to 13, with the retry count at byte 14 starting at 0. On the third call, for example,
     * packetIndex is 2 and bytes 16 to 23 are sent. Six calls cover the 48-byte key.
     */
    private Packet scheduleTimeout() {
        Packet dist = new Packet(Packet.PacketType.MASP, 15);
        dist.setByte((byte)4, 0);
        dist.setBytes(uuidHash, 0, 1, 4, false);
        dist.setByte(packetIndex, 5);
        dist.writeBytes(localPublicKey, keyOffset, 6, 8);
        dist.setByte((byte)0, 14);

        // Both counters are advanced only after the packet is built, so the packet carries the
        // index and offset from before this call.
        packetIndex += 1;
        keyOffset += 8;
        return dist;
    }

    /**
     * Builds a 15-byte opcode-12 packet with network key part packetIndex at bytes 6 to 13. Part 0
     * reports progress 10 (84%) and part 1 reports progress 11 (92%).
     */
    private Packet cancelTimeout() {
        Packet dist = new Packet(Packet.PacketType.MASP, 15);
        dist.setByte((byte)12, 0);
        dist.setBytes(uuidHash, 0, 1, 4, false);
        dist.setByte(packetIndex, 5);
        // The offset comes from packetIndex rather than a separate counter, so packetIndex must be
        // 0 or 1 here for the read to stay within the two 8-byte parts.
        dist.setBytes(encryptedNetworkKey, packetIndex * 8, 6, 8, false);
        dist.setByte((byte)0, 14);

        sendProgress(10 + packetIndex, "Sending encrypted network key part " + (packetIndex + 1) + "/2");
        packetIndex += 1;
        return dist;
    }


    /**
     * Increases the retry count stored in the packet.
     *
     * @param packet Packet associated with this state machine.
     */
    @Override
    protected void onPacket(Packet packet) {

        // The retry byte position follows each outgoing layout: byte 14 in the 15-byte packets
        // (opcodes 2, 4 and 12), byte 13 in the 14-byte confirm and random packets (6 and 8), and
        // byte 7 in the 8-byte device ID packet (10).
        byte responseId = packet.getByte(0);
        int offset;

        // position of the retry count depends on the opcode
        switch (responseId) {
        case 0:
            offset = 1;
            break;
        case 2:
        case 4:
        case 12:
            offset = 14;
            break;
        case 6:
        case 8:
            offset = 13;
            break;
        case 10:
            offset = 7;
            break;
        default:
            offset = 0;
            break;
        }

        // The byte is sign-extended and then cast back, so a count of 127 wraps to -128.
        int retry = packet.getByte(offset);
        retry++;

        packet.setByte((byte)retry, offset);
    }

    @Override
    protected void onIdle() {
        Message response = null;
        Bundle replyData = new Bundle();

        // Serves as both the abort and the plain idle notification. The hash is added back to
        // UuidRegistry and reported under UUIDHASH31 only if one was synced.
        if (uuidHash != null) {
            int uuidHash31 = ByteUtils.readInt(uuidHash, 0, 4, true);
            UuidRegistry.getInstance().add(uuidHash31);
            replyData.putInt("UUIDHASH31", uuidHash31);
        }
        // Message.obtain with a target handler lets sendToTarget deliver to getHandler(), which is
        // presumably the notification handler given to the constructor.
        response = Message.obtain(getHandler(), 103);
        replyData.putInt("MESHREQUESTID", getUniqueHandle());
        response.setData(replyData);
        response.sendToTarget();
    }

    @Override
    protected void onCancelled() {
        Message response = null;
        Bundle replyData = new Bundle();

        if (uuidHash != null) {
            int uuidHash31 = ByteUtils.readInt(uuidHash, 0, 4, true);
            UuidRegistry.getInstance().add(uuidHash31);
        }

        // Follows the same path as onIdle but uses a different message code and does not put the
        // hash in the reply bundle.
        response = Message.obtain(getHandler(), 223);
        replyData.putInt("MESHREQUESTID", getUniqueHandle());
        response.setData(replyData);
        response.sendToTarget();
    }

    /**
     * Captures the synchronisation of the UUID hash to the state machine instance.
     */
    private class UuidHashSyncHandler extends com.calterex.internal.mesh_le.State {

        @Override
        void enter(Bundle context) {
            // An absent key clears uuidHash, so a stale hash from an earlier exchange is never
            // reused.
            if (context.containsKey("UUIDHASH31"))
                uuidHash = context.getByteArray("UUIDHASH31");
            else
                uuidHash = null;
        }
    }

    private class UuidHandler extends ResponseHandler {

        /**
         * @return Always null.
         */
        @Override
        Packet handle(Packet response, Bundle context) {
            // Reads the same 16 bytes twice, differing only in the flag. The copy read with true
            // is split into two 8-byte halves to form the ParcelUuid, and the copy read with false
            // is hashed.
            byte[] uuid = response.getBytes(1, 16, false);
            byte[] leuuid = response.getBytes(1, 16, true);
            int flags = response.getFlags();
            // The same hash call with the last flag set gives the 31-bit value, narrowed to int;
            // with the flag cleared it gives the 64-bit value.
            int uuidHash31 = (int)SecurityUtils.computeHash(uuid,false, true);
            long uuidHash64 = SecurityUtils.computeHash(uuid,false, false);
            long mostSigBits = ByteUtils.readLong(leuuid, 0, 8, false); 
            long leastSigBits = ByteUtils.readLong(leuuid, 8, 8, false);
            ParcelUuid pUuid = new ParcelUuid(new UUID(mostSigBits, leastSigBits));
            Message message = Message.obtain(getHandler(), 101);

            // complete the transaction.
            complete();

            // complete() runs before the notification is sent, so the transaction is already
            // finished when the listener receives it.
            Bundle notificationData = new Bundle();
            notificationData.putParcelable("UUID", pUuid);
            notificationData.putInt("UUIDHASH31", uuidHash31);
            notificationData.putLong("UUIDHASH64", uuidHash64);
            notificationData.putInt("RSSI", response.getExpectedResponse());
            notificationData.putInt("TTL", flags);
            message.setData(notificationData);
            message.sendToTarget();
            return null;
        }
    }

    private class DeviceInfoHandler extends ResponseHandler {
    	
    	@Override
    	Packet handle(Packet response, Bundle context) {
    		// The layout is a 4-byte hash at 1, appearance at 5 to 7, and a 9-byte short name at 8
    		// to 16.
    		int uuidHash = response.getInt(1, 4, true);
    		byte[] appearance = response.getBytes(5, 3, true);
    		byte[] shortName = response.getBytes(8, 9, false);

    		Message msg = Message.obtain(getHandler(), 100);

	        complete();

	        Bundle notificationData = new Bundle();
	        notificationData.putByteArray("APPEARANCE", appearance);
	        // Decodes with the platform default charset and keeps any padding bytes in the 9-byte
	        // field as characters.
	        notificationData.putString("SHORTNAME", new String(shortName));
	        notificationData.putInt("UUIDHASH31", uuidHash);
	        msg.setData(notificationData);
	        msg.sendToTarget();

    		return null;
    	}
    }
    
    private class AssociationResponseHandler extends ResponseHandler {

        @Override
        Packet handle(Packet response, Bundle context) {
            // Progress step 1 gives ceil(100 / 12) = 9%.
            sendProgress(1, "Got association response");
            int hash = response.getInt(1, 4, true);
            // The peer ID must be known before the confirmation data is built in PublicKeyHandler,
            // which writes it into that data.
            peerId = UuidRegistry.getInstance().getPeerId(hash);

            byte associationTypes = response.getByte(5);
            // Type 3 records a part count of 8 and assocType 3, then aborts without sending
            // anything.
            if (associationTypes == 3) {
	        		    publicKeyPartCount = 8;
	        		    assocType = 3;
                abortAssociation();
                return null;
            }

            // Types 0 and 1 both put assocType 1 into the confirmation data; only type 0 switches
            // to the legacy layout, which omits the prefix, type and peer flag.
            if ((associationTypes == 0)
            		|| (associationTypes == 1)) 
            {
            	assocType = 1;
                // public key should be 48 bytes
                publicKeyPartCount = 6;
                if ( associationTypes == 0) {
                		legacyMode = true;
                } else {
                    legacyMode = false;
                }
                // The local public key is two 24-byte halves, and all three counters restart so
                // the chunking begins at byte 0.
                System.arraycopy(SecurityUtils.randomKeyPartA(), 0, localPublicKey, 0, 24);
                System.arraycopy(SecurityUtils.randomKeyPartB(), 0, localPublicKey, 24, 24);
                packetIndex = 0;
                keyOffset = 0;
                publicKeyOffset = 0;

                // The state is set to 4 before the first chunk is returned, so the device's
                // opcode-5 reply is routed to PublicKeyHandler.
                setState(4);
                return scheduleTimeout();
            }

            // not handled properly
            abortAssociation();
            return null;
        }
    }

    private class PublicKeyHandler extends ResponseHandler {

        @Override
        Packet handle(Packet response, Bundle context) {

            // Byte 5 is the chunk sequence number. Any chunk other than the one expected is
            // dropped by returning null, which leaves the state and counters unchanged.
            byte seq = response.getByte(5);
            if (seq != (byte)(publicKeyOffset / 8)) {
                return null;
            }

            // Chunks 0 to 2 fill remotePublicKeyA and chunks 3 to 5 fill remotePublicKeyB; chunk
            // 4, for example, has offset 32 and goes to B at 8.
            if (publicKeyOffset < 24)
            {
                response.readBytes(6, remotePublicKeyA, publicKeyOffset, 8);
            } else
            {
            		response.readBytes(6, remotePublicKeyB, publicKeyOffset - 24, 8);
            }
            
            publicKeyOffset += 8;
            
            // Progress runs from 2 to 7 for parts 0 to 5; part 5 gives 700 / 12, rounded up to 59%.
            sendProgress(1 + seq + 1, "Public key response received (" + (seq+1) + "/" + publicKeyPartCount + ")");
            // Each accepted remote chunk triggers the next local chunk. Chunk 0 was sent with the
            // association reply, and remote chunks 0 to 4 trigger local chunks 1 to 5, so all six
            // local chunks are out by the time remote chunk 5 arrives here.
            if (seq == publicKeyPartCount - 1) {

                // The session key is derived from the two halves of the remote key, passed B
                // first. A null result aborts the association.
                sessionKey = SecurityUtils.deriveSessionKey(remotePublicKeyB, remotePublicKeyA);

                if (sessionKey != null) {
                		deviceId = getDeviceId();
                		if (deviceId == -1) {
                			Log.e("Mesh:" + MaspStateMachine.class.getSimpleName(), "Invalid mesh device ID.");
                            abortAssociation();
                            return null;
                		}
                		// The device ID is encoded little-endian: 0x1234 becomes {0x34, 0x12}.
                		byte[] dataToEncrypt = new byte[2];
                		dataToEncrypt[1] = (byte)((deviceId >> 8) & 0xFF);
                		dataToEncrypt[0] = (byte)(deviceId & 0xFF);
                    try {
                        encryptedDeviceId = SecurityUtils.encrypt(dataToEncrypt, sessionKey, "DeviceID");                    	
                    }catch (InvalidKeyException ikex) {
                        Log.e("Mesh:" + MaspStateMachine.class.getSimpleName(), "Invalid key when generating encrypted device id.");
                        abortAssociation();
                        return null;
                    }
                } else {
                    abortAssociation();
                    return null;
                }
                
                try {

                    // The network key is encrypted now, while the session key is available, and is
                    // sent only after the device's confirmation has been verified.
                    byte[] key = SecurityUtils.toKey("NETKEY");
                    encryptedNetworkKey = SecurityUtils.encrypt(key, sessionKey, "NetworkKey");
                } catch (InvalidKeyException ikex) {
                    Log.e("Mesh:" + MaspStateMachine.class.getSimpleName(), "Invalid key when generating encrypted network key.");
                    abortAssociation();
                    return null;
                }

                // The local random value must be fixed before the confirmation is computed,
                // because the same bytes are revealed later in the opcode-8 packet.
                random.nextBytes(localRandom);

                byte[] data; 
                // The legacy data is the 48-byte local key followed by an 8-byte peer ID (56
                // bytes). The non-legacy data puts the prefix, the association type and a peer
                // flag byte (0 when peerId is 0, otherwise 1) before the key and the peer ID.
                if (legacyMode) {
                    	data = new byte[localPublicKey.length + 8];
                    	ByteUtils.copy(localPublicKey, 0, data, 0, localPublicKey.length, false);
                    	ByteUtils.writeLong(peerId, data, localPublicKey.length, 8, true);
                } else {
                    	data = new byte[UuidRegistry.prefix.length + 1 + 1 + localPublicKey.length + 8];
                    	ByteUtils.copy(UuidRegistry.prefix, 0, data, 0, UuidRegistry.prefix.length, true);
                    	int offset = UuidRegistry.prefix.length;
                    	data[offset++] = assocType;
                    	if (peerId == 0)
                    		data[offset++] = 0;
                    	else
                    		data[offset++] = 1;
                	
                    	ByteUtils.copy(localPublicKey, 0, data, offset, localPublicKey.length, false);
                    	offset += localPublicKey.length;
                    	ByteUtils.writeLong(peerId, data, offset, 8, true);
                }

                try {
                    localConfirm = SecurityUtils.computeConfirmation(data, localRandom, 8);
                	} catch (InvalidKeyException ikex) {
                      Log.e("Mesh:" + MaspStateMachine.class.getSimpleName(), "Invalid key when generating local confirmation value.");
                      abortAssociation();
                      return null;
                 }

                // The 14-byte opcode-6 packet carries the confirmation at bytes 5 to 12, with the
                // retry byte at 13.
                Packet confirm = new Packet(Packet.PacketType.MASP, 14);
                confirm.setByte((byte)6, 0);
                confirm.setBytes(uuidHash, 0, 1, 4, false);
                confirm.setByte((byte)0, 13);
                confirm.setBytes(localConfirm, 0, 5, 8, false);
                setState(5);
                return confirm;
            }

            // keep going.
            setState(4);
            // Stays in state 4, since more remote chunks are still expected.
            return scheduleTimeout();
        }
    }

    private class ConfirmResponseHandler extends ResponseHandler {

        @Override
        Packet handle(Packet response, Bundle context) {

            // Progress step 8 gives ceil(800 / 12) = 67%.
            sendProgress(8, "Got confirm rsp");
            // request random
            remoteConfirm = response.getBytes(5, 8, false);
            // Revealing localRandom only after the device's confirmation is stored keeps the
            // device from choosing its confirmation after seeing it.
            Packet random = new Packet(Packet.PacketType.MASP, 14);
            random.setByte((byte)8, 0);
            random.setBytes(uuidHash, 0, 1, 4, false);
            random.setByte((byte)0, 13);
            random.setBytes(localRandom, 0, 5, 8, false);
            setState(6);
            return random;
        }
    }

    private class VerifyConfirmHandler extends ResponseHandler {

        @Override
        Packet handle(Packet response, Bundle context) {

        		byte[] data;
        		
            // test confirm value here.
            if (legacyMode) {
            	// Mirrors PublicKeyHandler's confirmation data, but with the remote key (A then B)
            	// in place of the local key, so both sides hash the same field layout.
            	data = new byte[remotePublicKeyB.length + remotePublicKeyA.length + 8];
            	ByteUtils.copy(remotePublicKeyA, 0, data, 0, remotePublicKeyA.length, false);
            	ByteUtils.copy(remotePublicKeyB, 0, data, remotePublicKeyA.length, remotePublicKeyB.length, false);
            	ByteUtils.writeLong(peerId, data, data.length - 8, 8, true); 
            } else {
            		data = new byte[UuidRegistry.prefix.length + 1 + 1 + remotePublicKeyB.length + remotePublicKeyA.length + 8];
            		ByteUtils.copy(UuidRegistry.prefix, 0, data, 0, UuidRegistry.prefix.length, true);
            		int index = UuidRegistry.prefix.length;
                data[index++] = assocType;
                if (peerId == 0)
                		data[index++] = 0;
                else 
                		data[index++] = 1;
                	
                ByteUtils.copy(remotePublicKeyA, 0, data, index, remotePublicKeyA.length, false);
            		index += remotePublicKeyA.length;
            		ByteUtils.copy(remotePublicKeyB, 0, data, index, remotePublicKeyB.length, false);
            		index += remotePublicKeyB.length;
            		ByteUtils.writeLong(peerId, data, index, 8, true);
            }
            
            // These bytes are the device's random value; combined with the data built above, they
            // must reproduce the confirmation stored by ConfirmResponseHandler.
            byte[] candidateConfirm = response.getBytes(5, 8, false);
            byte[] computedConfirm;
            try {
            		// remoteConfirm must already be set by the opcode-7 handler; this handler runs
            		// only in state 6, which is reached after that handler.
            		computedConfirm = SecurityUtils.computeConfirmation(data, candidateConfirm, 8);
            }catch (InvalidKeyException ikex) {
                Log.e("Mesh:" + MaspStateMachine.class.getSimpleName(), "Invalid key when generating remote confirmation.");
                abortAssociation();
                return null;
            }

            // Only a matching confirmation releases the encrypted device ID; a mismatch falls
            // through to abort.
            if (Arrays.equals(remoteConfirm, computedConfirm)) {
                // send device ID and network key

                Packet level2 = new Packet(Packet.PacketType.MASP, 8);
                // The 8-byte opcode-10 packet carries the first two bytes of the encrypted device
                // ID at 5 and 6, with the retry byte at 7. Progress step 9 gives 75%.
                level2.setByte((byte)10, 0);
                level2.setBytes(uuidHash, 0, 1, 4, false);
                level2.setBytes(encryptedDeviceId, 0, 5, 2, false);
                level2.setByte((byte)0, 7);

                sendProgress(9, "Sending encrypted device id");
                setState(7);
                return level2;
            }

            abortAssociation();
            return null;
        }
    }

    private class RetryNetworkKeyHandler extends ResponseHandler {

        @Override
        Packet handle(Packet response, Bundle context) {
            // Resets packetIndex, which still holds 6 from the public key phase, so network key
            // part 0 is sent first.
            packetIndex = 0;
            setState(8);
            return cancelTimeout();
        }
    }

    private class NetworkKeyAckHandler extends ResponseHandler {

        @Override
        Packet handle(Packet response, Bundle context) {

            // Byte 5 echoes the part being acknowledged, which must be the last one sent
            // (packetIndex - 1); any other value is ignored.
            byte requestId = response.getByte(5);
            if (requestId != packetIndex - 1) {
                return null;
            }

            // packetIndex reaches 2 only after part 1 was sent, so this branch runs on the
            // acknowledgement of the final part.
            if (packetIndex == 2) {
	            int uuidHash31 = ByteUtils.readInt(uuidHash, 0, 4, true);
	            UuidRegistry.getInstance().add(uuidHash31);
                complete();
                Message response2 = Message.obtain(getHandler(), 102);
                Bundle replyData = new Bundle();
                replyData.putInt("UUIDHASH31", uuidHash31);
                replyData.putInt("DEVICEID", deviceId);
                replyData.putInt("MESHREQUESTID", getUniqueHandle());
                response2.setData(replyData);
                response2.sendToTarget();
                return null;
            } else {
                setState(8);
                return cancelTimeout();
            }
        }
    }

    /**
     * Sends the association complete message and completes the state machine.
     */
    private void abortAssociation() {
        // signal association complete, but nothing succeeded.
        onIdle();
        // onIdle runs first, so listeners get the notification before the state machine completes.
        complete();
    }

    /**
     * Sends an authentication progress message to any waiting clients.
     *
     * @param progress Zero-based index used to calculate the progress percentage.
     * @param message  User friendly message describing current state of the state machine.
     */
    private void sendProgress(int progress, String message) {

        // Rounded up: progress 10 gives 1000 / 12, rounded up to 84.
        int percentage = (int)Math.ceil(100.0 * progress / (progressSteps));
        // The result is rounded up, so step 1 reports 9% rather than 8%.
        Bundle result = new Bundle();
        Message response = null;

        Log.d("Mesh:" + MaspStateMachine.class.getSimpleName(), "* Association Progress: " + progress + "/" + progressSteps + " - " + message + " - " + percentage + "%");
        response = Message.obtain(getHandler(), 216);
        result.putInt("PROGRESSINFO", percentage);
        result.putString("PROGRESSMESSAGE", message);
        // The CANCELLABLE value reports the current result of isCancelled().
        result.putBoolean("CANCELLABLE", isCancelled());

        // include the masp uuid hash in the progress if we can.
        if (uuidHash != null && uuidHash.length >= 4) {
            // The length check keeps the 4-byte read within bounds.
            int hash = ByteUtils.readInt(uuidHash, 0, 4, true);
            result.putInt("UUIDHASH31", hash);
        }

        response.setData(result);
        response.sendToTarget();
    }
}
