package com.calterex.internal.mesh_le;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Implements a threaded state machine, enabling received packets to be sent to the correct state
 * dependent on packet associations.
 */
abstract class StateMachine extends Thread {

    // Handles communication between main thread and thread-pool threads.
    private Handler messageHandler;
    private Handler parentHandler;

    // Device ID this machine relates to, and the current and idle states.
    private int requestCode;
    private int currentState;
    private int idleState;

    // State flags.
    private boolean active;
    private boolean cancelled = false;
    private boolean lockHeld;

    // Stores packet currently being processed.
    private Packet pendingPacket;
    // Store state/data/handler entry associations.
    private HashMap<Integer, Transaction> transactions;
    // Stores expected response opcodes.
    private int expectedProcessorRsp = 0;
    private int expectedClientRsp = 0;
    private int uniqueHandle = 0;
    private long packetHandle = 0;

    // Stores item required when moving between states, such as connection or publish data.
    private Bundle requestData;

    private long machineId = 0;

    abstract int processPacket(Packet packet);

    abstract void onCancelled();

    abstract void onIdle();

    abstract void onPacket(Packet packet);

    /**
     * Constructor.
     *
     * @param idleState State to return to after operation completes.
     * @param rxDeviceId Device ID this machine operates against.
     */
    StateMachine(int idleState, int rxDeviceId, long machineId, Handler returnHandler) {
        transactions = new HashMap<Integer, Transaction>();
        this.idleState = idleState;
        parentHandler = returnHandler;
        reset(rxDeviceId, machineId);

    }

    /**
     * Overrides thread's run() method to initialise the message handler and start the message
     * loop.
     */
    public void run() {
        // The Looper must exist on this thread before the Handler is built, so that the Handler
        // binds to this thread's queue.
        Looper.prepare();

        synchronized (this) {
            messageHandler = new MachineHandler(this);
            // This wakes callers blocked in awaitHandler(), which cannot post until messageHandler
            // is set.
            notifyAll();
        }

        Looper.loop();

    }

    /**
     * The class is static and holds only a weak reference, so queued messages do not keep the
     * machine reachable.
     */
    private static class MachineHandler extends Handler {

        private final WeakReference<StateMachine> machineRef;

        MachineHandler(StateMachine machine) {
            super();
            machineRef = new WeakReference<StateMachine>(machine);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

            // Reads the object from the message bundle and moves to next
            // state.
                case 1:
                    Packet packet = (Packet)msg.getData().getParcelable("PACKET");
                    final int STATEID = msg.getData().getInt("STATEID");
                    final int RSPOP = msg.getData().getInt("EXPECTEDRSPOP");
                    final int CLIENTRSPOP = msg.getData().getInt("CLIENTRESPONSE");
                    final int UNIQUE_REQUEST_ID = msg.getData().getInt("UNIQUEHANDLE");

                    if (packet != null) {
                        // Store the packet handle
                        machineRef.get().packetHandle = packet.getUniqueHandle();

                        // The packet is stored in the Session before any state is entered or
                        // completed.
                        Session.getInstance().storePacket(packet);

                        // State 0 completes the transaction, any other state is entered.
                        if (STATEID == 0) {
                            machineRef.get().complete();
                        } else {
                            // This will be a state associated with the
                            // packet payload.
                            if (!machineRef.get().lockHeld) {
                                // The power lock is taken once per transaction. complete()
                                // releases it and clears lockHeld.
                                PowerLock.setHeld(true);
                                machineRef.get().lockHeld = true;
                            }

                            // Decrement the number of remaining retries.
                            packet.decrementRemaining();
                            machineRef.get().pendingPacket = packet;
                            machineRef.get().expectedProcessorRsp = RSPOP;
                            machineRef.get().expectedClientRsp = CLIENTRSPOP;
                            machineRef.get().uniqueHandle = UNIQUE_REQUEST_ID;

                            // If STATEID is already the current state, as on a timeout resend,
                            // setState does nothing and enter() is not called again. Only the
                            // retry count and the timeout are refreshed.
                            machineRef.get().setState(STATEID);
                            machineRef.get().scheduleTimeout();
                        }
                    }
                    break;
                // Reads object from a message bundle and responds
                // accordingly, dependent
                // on the current state.
                case 2:
                    packet = (Packet)msg.getData().getParcelable("PACKET");
                    if (packet != null) {
                        machineRef.get().packetHandle = packet.getUniqueHandle();
                        // Any received packet restarts the timeout before the packet is handled.
                        machineRef.get().scheduleTimeout();
                        machineRef.get().handlePacket(packet);
                    }
                    break;
                // Cancels the current transaction.
                case 3:
                    machineRef.get().cancel(msg.getData().getBoolean("FORCECANCEL"));
                    break;
                default:
            }
        }
    }

    /**
     * Cancels an ongoing state machine, notifies user via callback.
     */
    private void cancel(boolean forceCancel) {
        // This path runs when setState found the transaction already completed, or when the caller
        // forces it. Otherwise message 225 goes to the parent handler with the request ID instead
        // of ending the transaction.
        if (this.cancelled == true || forceCancel == true) {
            Log.d("Mesh:StateMachine", "Transaction was cancelled");
            onCancelled();
            complete();

        } else {
            Message newMsg = Message.obtain(getHandler(), 225);
            Bundle data = new Bundle();
            data.putInt("MESHREQUESTID", getUniqueHandle());
            newMsg.setData(data);
            newMsg.sendToTarget();
        }
    }

    /**
     * Re-initialises device state ready for recycling.
     *
     * @param deviceId Assigns new device ID to allow table re-use.
     */
    void reset(int deviceId, long machineId) {
        // Transactions, requestData and the expected response opcodes survive reset, so a recycled
        // machine keeps its state table.
        currentState = idleState;
        cancelled = false;
        this.machineId = machineId;
        uniqueHandle = 0;
        requestCode = deviceId;
        active = true;
        lockHeld = false;
        pendingPacket = null;
    }

    long getMachineId() {
        return machineId;
    }

    /**
     * Returns the device identifier the machine is currently associated with.
     */
    int getRequestCode() {
        return requestCode;
    }

    /**
     * Returns the unique handle of the current client request.
     */
    int getUniqueHandle() {
        return uniqueHandle;
    }

    /**
     * Called when a state transaction has been added.
     *
     * @param state State to enter.
     * @param command An ID that describes the state.
     */
    Transaction addTransaction(int state, String command) {
        Transaction newTransaction = new Transaction(command);
        // Registering the same state again replaces the earlier transaction.
        transactions.put(state, newTransaction);
        return newTransaction;
    }

    /**
     * Adds a transaction for the given state together with a response code.
     * 
     * @param state State
     * @param command Command
     * @param rspop Expected code
     * @return Transaction object
     */
    Transaction addTransactionWithSlot(int state, String command, int rspop) {
        Transaction newTransaction = new Transaction(command, rspop);
        transactions.put(state, newTransaction);
        return newTransaction;
    }

    Handler getHandler() {
        return parentHandler;
    }

    /**
     * Returns a reference to the message handling thread.
     */
    synchronized private Handler awaitHandler() {
        // Blocks until run() has created the handler. An interrupt is swallowed and the wait
        // resumes.
        while (messageHandler == null) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        return messageHandler;
    }

    /**
     * Marks the state machine as active or idle.
     *
     * @param act If true, marks the machine active, idle otherwise.
     */
    void setActive(boolean act) {
        active = act;
    }

    /**
     * Sends the given packet object to the state machine.
     *
     * @param packet Packet object to send.
     * @param STATEID State to advance to.
     * @param RSPOP Expected response opcode.
     */
    void sendToState(Packet packet, int STATEID, int RSPOP, int CLIENTRSP, int uniqueHandle,
            Bundle stateData) {
        // requestData is set on the calling thread before the message is posted, and the state
        // later reads it in enter().
        requestData = stateData;

        Message newMsg = Message.obtain(awaitHandler(), 1);
        Bundle data = new Bundle();
        data.putParcelable("PACKET", packet);
        data.putInt("STATEID", STATEID);
        data.putInt("EXPECTEDRSPOP", RSPOP);
        data.putInt("UNIQUEHANDLE", uniqueHandle);
        data.putInt("CLIENTRESPONSE", CLIENTRSP);
        newMsg.setData(data);
        newMsg.sendToTarget();
    }

    /**
     * Passes a received packet to the state machine's message handler.
     *
     * @param packet Packet object to send.
     */
    void receivePacket(Packet packet) {
        Message newMsg = Message.obtain(awaitHandler(), 2);
        Bundle data = new Bundle();
        data.putParcelable("PACKET", packet);
        newMsg.setData(data);
        newMsg.sendToTarget();
    }

    /**
     * Advances the state machine to a new state and enters the new state.
     *
     * @param state New state to advance to.
     */
    void setState(int state) {
        // Re-entering the current state is a no-op, so enter() runs only on an actual change.
        if (currentState != state) {
            currentState = state;
            cancelled = false;

            Transaction transaction = transactions.get(currentState);
            if (transaction != null) {
                // A transaction marked completed leaves the machine flagged as cancelled once it
                // enters that state.
                cancelled = transaction.isCompleted();
                // Enter the new state.
                com.calterex.internal.mesh_le.State step = transaction.getListener();
                if (step != null) {
                    step.enter(requestData);
                }
            }
        }
    }

    /**
     * Returns the current map state ID.
     */
    int getCurrentState() {
        return currentState;
    }

    /**
     * Returns the expected reply OPXXX for the current transaction.
     *
     * @return Opcode
     */
    int getExpectedProcessorRsp() {
        return expectedProcessorRsp;
    }

    /**
     * Returns the expected client response value.
     * 
     * @return Mesh client response
     */
    int getExpectedClientRsp() {
        return expectedClientRsp;
    }

    /**
     * Returns the Device ID if set as part of the request bundle, otherwise -1.
     * 
     * @return ID
     */
    int getDeviceId() {
        if (requestData != null) {
            return requestData.getInt("DEVICEID", -1);
        } else {
            return -1;
        }
    }

    /**
     * Returns state of cancellation.
     */
    boolean isCancelled() {
        return cancelled;
    }

    /**
     * Sets the machine back to the idle state, marks inactive and notifies the mesh dispatcher so
     * that any pending requests can be actioned.
     */
    void complete() {
        // The timeout is cancelled first so it cannot fire after the machine has returned to idle.
        cancelTimeout();
        pendingPacket = null;

        // Reset back to idle state.
        setState(idleState);

        if (lockHeld) {
            PowerLock.setHeld(false);
            lockHeld = false;
        }
        // Forward to the worker which cannot communicate directly.
        Message newMsg = Message.obtain(parentHandler, 3);
        Bundle data = new Bundle();
        data.putLong("MACHINEID", getMachineId());
        data.putInt("RXDEVICEID", getRequestCode());
        newMsg.setData(data);
        newMsg.sendToTarget();
    }

    /**
     * Handles a packet received by the state machine, dependent on the current state.
     *
     * @param packet Incoming packet from MKI device
     */
    private void handlePacket(Packet packet) {
        int retval = processPacket(packet);

        // State 1 is the only state that checks for completion. Every other state looks up a
        // response handler.
        if (currentState == 1) {
            checkCompletion(packet, retval);

        } else {

            // Continue handling the same packet
            if (currentState == 0) {
                reset(getRequestCode(), getMachineId());
            }

            // Look up the handler for the response code in the current transaction.
            Transaction transaction = transactions.get(currentState);
            // Only the low 16 bits of the return value select the handler. For example, 0x12345
            // looks up 0x2345.
            ResponseHandler h = transaction.getHandler(retval & 0xFFFF);
            if (h != null) {
                Packet responsePacket = h.handle(packet, requestData);
                if (responsePacket != null) {
                    // The reply is sent into the current state with expected processor response 0,
                    // and the client response and request handle are kept.
                    sendToState(responsePacket, currentState, 0, expectedClientRsp, uniqueHandle,
                            requestData);
                }
            } else if (currentState == idleState) {
                // Transaction matched but nothing to do, so complete.
                complete();
            }
        }
    }

    /**
     * Completes the transaction when the packet carries the expected response and has been
     * dispatched.
     *
     * @param packet Incoming MKI packet object containing command ID.
     */
    private void checkCompletion(Packet packet, int retval) {
        Boolean completed = false;
        // && short-circuits, so dispatch is called only when the return value equals the expected
        // processor response.
        completed = retval == expectedProcessorRsp
                && McpMessageProcessor.dispatch(retval, parentHandler, uniqueHandle, packet);

        // Clean up when the transaction has completed.
        if (completed == true) {
            complete();
        }

    }

    private void scheduleTimeout() {
        cancelTimeout();
        if (pendingPacket != null) {
            // The packet's timestamp field holds a delay in milliseconds, not a point in time.
            messageHandler.postDelayed(timeoutTask, pendingPacket.getTimestamp());
        }
    }

    private void cancelTimeout() {
        messageHandler.removeCallbacks(timeoutTask);
    }

    /**
     * A timeout handler, checks the remaining retries and either sends to state, or gives up and
     * issues statemachine timed out callback.
     */
    private final Runnable timeoutTask = new Runnable() {
        public void run() {
            // A resend happens only while the machine is active and retries remain. Otherwise the
            // client is told the machine went idle and the transaction completes.
            if (active && pendingPacket != null && pendingPacket.getRemaining() > 0) {
                onPacket(pendingPacket);
                sendToState(pendingPacket, currentState, expectedProcessorRsp, expectedClientRsp,
                        uniqueHandle,
                        requestData);
            } else {
                onIdle();
                complete();
            }
        }

    };
}
