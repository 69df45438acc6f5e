package com.calterex.internal.mesh_le;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Used to store state machines and direct packets to the thread pool thread responsible for
 * processing them. Packets can be ignored by subclasses, ie. a dispatcher may reject packets
 * it doesn't handle.
 * 
 */
abstract class MeshDispatcher extends Thread {

    // A class that describes a pending packet request.
    private class PendingRequest {

        Direction machine;
        int deviceId;
        Packet packet;
        int stateId;
        int expectedProcessorRsp;
        int expectedClientRsp;
        int uniqueRequestId;
        Bundle stateData;

        public PendingRequest(Direction machine, int deviceId, Packet packet,
                int stateId,
                int expectedProcessorRsp, int expectedClientRsp, int uniqueRequestId,
                Bundle stateData) {
            this.machine = machine;
            this.deviceId = deviceId;
            this.packet = packet;
            this.stateId = stateId;
            this.expectedProcessorRsp = expectedProcessorRsp;
            this.expectedClientRsp = expectedClientRsp;
            this.uniqueRequestId = uniqueRequestId;
            // A null stateData leaves the field null.
            if(stateData != null)
                this.stateData = stateData;
        }
    }

    // A list of idle state machines awaiting new commands.
    private ArrayList<StateMachine> idleMachines;

    // A list of active and known machines, indexed by packet args.
    private HashMap<Long, StateMachine> activeMachines;

    // List of packets queued up for sending later.
    private ArrayList<PendingRequest> pendingRequests;

    // Thread-safe request ID counter.
    private static AtomicInteger requestCounter = new AtomicInteger(1);
    
    // Keeps track of the number of machine added to the pool.
    private int machineCount = 0;

    // Ensures the thread is only started once.
    private AtomicBoolean started;

    /**
     * Allows the worker thread to send messages to the message handler.
     */
    Handler workerHandler;

    /**
     * Allows main thread to send messages to the message handler.
     */
    Handler callbackHandler = null;

    /**
     * If true, new machines may be started while other machines are active.
     */
    private boolean exclusive = false;

    // Maximum number of state machines created by the dispatcher.
    private static final int DYSPATCHER_MAX_CONCURRENT_MACHINES = 10;

    // Enum defining communication direction.
    private enum Direction {
        SEND, RECEIVE
    }

    /**
     * Returns the device ID associated with a received packet.
     *
     * @param packet Packet to inspect.
     * @return Unique ID associated with packet.
     */
    abstract int getDeviceId(Packet packet);

    abstract int getRxDeviceId(Packet packet);

    /**
     * Creates a new state machine for the given device ID and machine ID.
     *
     * @param deviceId Device ID the machine operates against.
     * @return StateMachine object to handle the packet.
     */
    abstract StateMachine createMachine(int deviceId, long machineId);

    /**
     * Allows for a class to suppress packets it doesn't want.
     *
     * @param packet Packet to inspect.
     * @return True to ignore packet, false to pass through.
     */
    abstract boolean shouldIgnore(Packet packet);

    /**
     * Returns a unique ID for a machine.
     *
     * @param deviceId Usually device ID.
     * @param packet Encoded packet object.
     * @param isSending True for outgoing packets.
     */
    abstract long computeMachineId(int deviceId, Packet packet, boolean isSending);

    // Static handler class that won't be associated with a surrounding context,
    // allowing
    // there to be no memory leak if object is destroyed before we've finished
    // executing instructions.
    private static class DispatchHandler extends Handler {

        private final WeakReference<MeshDispatcher> dispatcherRef;

        DispatchHandler(MeshDispatcher dispatcher) {
            super();
            dispatcherRef = new WeakReference<MeshDispatcher>(dispatcher);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                case 1:
                    int deviceId = msg.getData().getInt("RXDEVICEID");
                    Packet packet = (Packet)msg.getData().getParcelable("PACKET");
                    // The ID is computed as a receive (isSending false). It must equal the key a
                    // machine for this packet was stored under.
                    long machineId = dispatcherRef.get().computeMachineId(deviceId, packet, false);

                    if (packet != null && !dispatcherRef.get().shouldIgnore(packet)) {
                        // An existing machine for this ID takes the packet directly.
                        if (dispatcherRef.get().activeMachines.containsKey(machineId)) {
                            // Found a machine, send the packet on.
                            StateMachine machine = dispatcherRef.get().activeMachines
                                    .get(machineId);
                            machine.receivePacket(packet);
                        } else {
                            // Start a new machine to process the received packet
                            if (dispatcherRef.get().exclusive || dispatcherRef.get().activeMachines
                                    .isEmpty()) {
                                dispatcherRef.get().startMachine(Direction.RECEIVE, deviceId, packet,
                                        false, 0, 0, 0, 0, null);
                            }
                            // Else we drop the packet
                        }
                    }
                    break;

                case 2:

                    deviceId = msg.getData().getInt("RXDEVICEID");

                    packet = (Packet)msg.getData().getParcelable("PACKET");
                    final int STATE = msg.getData().getInt("STATEID");
                    machineId = dispatcherRef.get().computeMachineId(deviceId, packet, true);

                    int uniqueId = msg.getData().getInt("UNIQUEREQUESTID");

                    int processorResponse = 0;
                    int clientResponse = 0;
                    // dispatchSend carries one expected response: it is the processor response for
                    // state 1 and the client response for any other state. The other stays 0.
                    if (STATE == 1) {
                        processorResponse = msg.getData().getInt("EXPECTEDCLIENTRESPONSED");
                    } else {
                        clientResponse = msg.getData().getInt("EXPECTEDCLIENTRESPONSED");
                    }
                    // for some Data which might always be required when state
                    // machine has started.
                    Bundle stateData = null;
                    if (msg.getData().containsKey("STATEDATA")) {
                        stateData = msg.getData().getBundle("STATEDATA");
                    }
                    if (packet != null) {

                        // A machine for this request is already active, so queue it.

                        if (dispatcherRef.get().activeMachines.containsKey(machineId)) {
                            // Unlike received packets, a send for a busy machine ID is queued and
                            // started after a machine completes.
                            dispatcherRef.get().queueRequest(Direction.SEND, deviceId, packet,
                                    STATE,
                                    processorResponse, clientResponse, uniqueId, stateData);
                        } else {
                            // A send with no matching machine starts one only if exclusive is set
                            // or nothing is active. Otherwise it is queued.
                            if (dispatcherRef.get().exclusive || dispatcherRef.get().activeMachines
                                    .isEmpty()) {
                                final int RSPOP = processorResponse;
                                // Machine is free/doesn't exist, so continue.
                                dispatcherRef.get().startMachine(Direction.SEND,
                                        deviceId, packet, true,
                                        STATE, RSPOP, clientResponse, uniqueId, stateData);
                            } else {
                                dispatcherRef.get().queueRequest(Direction.SEND, deviceId, packet,
                                        STATE,
                                        processorResponse, clientResponse, uniqueId, stateData);
                            }
                        }
                    }

                    break;

                case 3:
                    // Add machine to recycle bin.
                    machineId = msg.getData().getLong("MACHINEID");
                    deviceId = msg.getData().getInt("RXDEVICEID");

                    // The finished machine is kept for reuse rather than discarded.
                    if (dispatcherRef.get().activeMachines.containsKey(machineId)) {
                        StateMachine machine = dispatcherRef.get().activeMachines.remove(machineId);
                        // Remove from this and add to idle state machine list.
                        dispatcherRef.get().idleMachines.add(machine);
                    }

                    // Search for any pending commands that can be actioned.
                    if (!dispatcherRef.get().pendingRequests.isEmpty()) {
                        // At most one pending request is started per completion, because each
                        // branch breaks after starting one.
                        for (int idx = 0; idx < dispatcherRef.get().pendingRequests.size(); idx++) {
                            PendingRequest request = dispatcherRef.get().pendingRequests.get(idx);

                            if (request.machine == Direction.SEND) {
                                // Ensure it is idle before processing the send request.
                                if (!dispatcherRef.get().activeMachines
                                        .containsKey(dispatcherRef.get().computeMachineId(request.deviceId, request.packet, true))) {
                                    dispatcherRef.get().pendingRequests.remove(idx);
                                    dispatcherRef.get().startMachine(Direction.SEND, request.deviceId,
                                            request.packet,
                                            true, request.stateId,
                                            request.expectedProcessorRsp,
                                            request.expectedClientRsp,
                                            request.uniqueRequestId,
                                            request.stateData);
                                    break;
                                }
                            } else if (request.machine == Direction.RECEIVE) {
                                // Always send out first pending receive command
                                // received.
                                dispatcherRef.get().pendingRequests.remove(idx);
                                dispatcherRef.get().startMachine(Direction.RECEIVE, request.deviceId,
                                        request.packet,
                                        false, request.stateId,
                                        request.expectedProcessorRsp,
                                        request.expectedClientRsp,
                                        request.uniqueRequestId,
                                        request.stateData);
                                break;
                            }
                        }
                    }
                    break;

                default:
                    // Forward anything we don't handle to the parent class for
                    // their sublcass
                    // and have the callback thread deal with it.
                    Message newMsg = Message.obtain(dispatcherRef.get().callbackHandler, msg.what);
                    newMsg.setData(msg.getData());
                    newMsg.sendToTarget();
            }
        }
    }

    /**
     * Retrieves the next unique handle available
     * 
     * @return Unique handle
     */
    public static int nextRequestId() {
        int nextId = requestCounter.getAndIncrement();
        // 0 is skipped when the counter wraps past -1, since reset() uses 0 to mean no current
        // request.
        if (nextId == 0) {
            nextId = requestCounter.getAndIncrement();
        }
        return nextId;
    }

    /**
     * General purpose constructor, independent of MKI version or device type.
     *
     * @param oneShot If true, new machines may be started while other machines are active.
     */
    MeshDispatcher(boolean oneShot) {
        exclusive = oneShot;
        idleMachines = new ArrayList<StateMachine>(DYSPATCHER_MAX_CONCURRENT_MACHINES);
        activeMachines = new HashMap<Long, StateMachine>(DYSPATCHER_MAX_CONCURRENT_MACHINES);
        pendingRequests = new ArrayList<PendingRequest>();
        started = new AtomicBoolean(false);
    }

    /**
     * Start message pump if it's not already running
     * 
     * @param callback Handler for callback messages
     */
    void startWithCallback(Handler callback) {
        callbackHandler = callback;

        // Don't start the thread again is we've been started already
        if (started.compareAndSet(false, true)) {

            super.start();
        }
    }

    /**
     * Overrides thread's run() method to initialise the message handler and
     * start the message loop.
     */
    @Override
    public void run() {
        Looper.prepare();

        synchronized (this) {
            workerHandler = new DispatchHandler(this);
            // This wakes callers blocked in awaitWorkerHandler().
            notifyAll();
        }

        Looper.loop();
    }

    /* Empty. Allows overridden users to encode out-going additions to packets */
    void encode(byte data[]) throws CodecException {
    }

    /* Allows overridden users to decode incoming data from remote device */
    byte[] decode(byte data[]) throws CodecException {
        return data;
    }

    /**
     * Returns a reference to the message handling thread.
     */
    synchronized private Handler awaitWorkerHandler() {
        // Blocks until run() has created workerHandler, so dispatch calls made before
        // startWithCallback wait indefinitely. Interrupts are swallowed.
        while (workerHandler == null) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        return workerHandler;
    }

    /**
     * Accepts a received packet and directs it to the thread pool for processing.
     *
     * @param packet MKI supplied packet.
     */
    void dispatchReceive(Packet packet) {
        Message newMsg = Message.obtain(awaitWorkerHandler(), 1);
        Bundle data = new Bundle();
        data.putInt("RXDEVICEID", getDeviceId(packet));
        data.putParcelable("PACKET", packet);
        newMsg.setData(data);
        newMsg.sendToTarget();
    }

    /**
     * Stores the in use packet to the session.
     *
     * @param packet Object to store.
     */
    void registerPacket(Packet packet) {
        Session.getInstance().storePacket(packet);
    }

    /**
     * Sends output network packet.
     *
     * @param packet Output packet.
     * @param STATEID State to enter.
     * @param stateData Data for the state.
     * @param clientRsp Expected client response.
     * @return Unique request ID.
     */
    int dispatchSend(Packet packet, int STATEID, Bundle stateData, int clientRsp) {
        Message newMsg = Message.obtain(awaitWorkerHandler(), 2);
        Bundle data = new Bundle();
        // Needed so other dispatchers can process.
        int rxId = getRxDeviceId(packet);
        // The ID is returned to the caller and also travels with the request as the machine's
        // unique handle.
        int requestId = nextRequestId();
        data.putInt("RXDEVICEID", rxId);
        data.putParcelable("PACKET", packet);
        data.putInt("STATEID", STATEID);
        data.putInt("UNIQUEREQUESTID", requestId);
        data.putInt("EXPECTEDCLIENTRESPONSED", clientRsp);
        // The key is always put, even with a null bundle, so the worker's containsKey check is
        // always true for sends.
        data.putBundle("STATEDATA", stateData);

        newMsg.setData(data);
        newMsg.sendToTarget();
        return requestId;
    }

    /**
     * Appends a pending request to the list.
     * 
     * @param machine SEND or RECEIVE
     * @param deviceId Associated device ID
     * @param packet Packet to send once machine frees
     * @param expectedStateId State to enter
     * @param processorRsp Expected MKI opcode that corresponds to the client response
     * @param clientRsp Expected mesh client response
     * @param uniqueId Unique ID of command
     * @param stateData State data
     */
    private void queueRequest(Direction machine, int deviceId, Packet packet, int expectedStateId,
            int processorRsp, int clientRsp, int uniqueId,
            Bundle stateData) {
        PendingRequest pendingRequest = new PendingRequest(machine, deviceId, packet, expectedStateId,
                processorRsp, clientRsp, uniqueId, stateData);

        pendingRequests.add(pendingRequest);
    }

    /**
     * Retrieves an idle machine and assigns the packet, or if none available creates one, or
     * queues the request once the machine limit is reached.
     *
     * @param machine Machine to action.
     * @param packet Packet to associate with the machine.
     * @param isSending True for outgoing packets.
     * @param stateId Associated stateId if remote, ie. sending.
     * @param rspop Expected rspop if remote, ie. sending.
     * @param uniqueId Associated unique ID of the command/response, used by client API
     */
    private void startMachine(Direction machine, int deviceId, Packet packet, boolean isSending,
            int stateId,
            int rspop, int clientRsp, int uniqueId, Bundle stateData) {
        StateMachine activeMachine;
        long machineId = computeMachineId(deviceId, packet, isSending);

        // Idle machines are reused first. New ones are created only up to 10, and after that the
        // request is queued.
        if (idleMachines.isEmpty() == false) {
            // Recycle an old machine.
            activeMachine = idleMachines.get(0);
            idleMachines.remove(0);
            // Assign the correct id to respond to.
            activeMachine.reset(deviceId, machineId);

        } else if (machineCount < DYSPATCHER_MAX_CONCURRENT_MACHINES) {
            // No free machines, so create a new one.
            activeMachine = createMachine(deviceId, machineId);
            // Let machine complete setup and enter run method.
            activeMachine.start();

            // The count is never decremented, because machines are recycled rather than discarded.
            machineCount++;
        } else {
            // We've reached the desired limit of active machines so queue.
            queueRequest(machine, deviceId, packet, stateId, rspop, clientRsp, uniqueId, stateData);
            return;
        }

        // Place packet, machine in to list of exiting/active machines.
        activeMachines.put(computeMachineId(deviceId, packet, isSending), activeMachine);

        if (machine == Direction.SEND) {
            // A send enters the requested state. A receive is handled by the machine's current
            // state, which is idle after reset.
            activeMachine.sendToState(packet, stateId, rspop, clientRsp, uniqueId, stateData);
        } else if (machine == Direction.RECEIVE) {
            activeMachine.receivePacket(packet);
        }
    }
}
