package com.calterex.internal.mesh_le;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A class used for storing a set of message rsp handler and callback entries, used when multiple
 * state entries can be associated with a single callback.
 */
final class Transaction {

    // Target object for use by a listener, used by some states to store data.
    private State listener;
    // Collection of handler references indexed by their message rsp OPCODE.
    private HashMap<Integer, ResponseHandler> handlers = new HashMap<Integer, ResponseHandler>();
    // If true prevents this transaction being re-activated.
    private AtomicBoolean completed = new AtomicBoolean(false);
    // Response code associated with the transaction.
    private int responseCode = -1;
    // Stores description of transaction for debugging purposes.
    private String name;

    /**
     * Constructor.
     *
     * @param transactionName Name of transaction.
     */
    Transaction(String transactionName) {
        name = transactionName;
    }

    /**
     * Constructor, assigns the response code.
     *
     * @param transactionName Name of transaction.
     * @param rspop Response code.
     */
    Transaction(String transactionName, int rspop) {
        name = transactionName;
        // Without a response code the field stays -1.
        responseCode = rspop;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Assigns the given listener to the payload.
     *
     * @param newListener Listener to be assigned.
     * @return A reference to the object, allowing chained calls.
     */
    Transaction setListener(State newListener) {
        // Replaces any earlier listener.
        listener = newListener;
        return this;
    }

    /**
     * Returns the listener.
     */
    State getListener() {
        return listener;
    }

    /**
     * Returns false until completed set on the transaction.
     */
    public boolean isCompleted() {
        // The flag is atomic, so a markCompleted from another thread is seen here.
        return completed.get();
    }

    /**
     * If called will prevent a state being re-activated.
     */
    public void markCompleted() {
        // No method shown clears this flag. Afterwards every entry into the state marks the
        // machine cancelled.
        completed.set(true);
    }

    /**
     * Adds a handler associated with an MKI message rsp code along with its OPCODE which is used as
     * the key value.
     *
     * @param OPCODE Key to associate the handler with.
     * @param newHandler Handler object to store.
     * @return Reference to self to allow chained calls.
     */
    Transaction addHandler(byte OPCODE, ResponseHandler newHandler) {
        // The (int) cast sign-extends: byte 0x7F becomes key 127, and 0x80 becomes key -128.
        handlers.put((int)OPCODE, newHandler);
        return this;
    }

    /**
     * Retrieves the handler assigned to the given OPCODE.
     *
     * @return Handler object.
     */
    ResponseHandler getHandler(int OPCODE) {
        // Returns null when no handler is registered for the opcode.
        return handlers.get(OPCODE);
    }
}
