/*
 * Describes one of three connection states through static factories. connected() sets connected
 * true and connecting false, disconnected() sets both false, and connecting() sets connected false
 * and connecting true.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public class ConnectionEvent implements Event {


    private boolean connected;

    /**
     * Only the factories set this, after construction, because the private constructor takes just
     * the connected flag.
     */
    private boolean connecting;

    private ConnectionEvent(boolean connected) {
        this.connected = connected;
    }

    public static ConnectionEvent connected() {
        final ConnectionEvent e = new ConnectionEvent(true);
        e.connecting = false;
        return e;
    }

    public static ConnectionEvent disconnected() {
        final ConnectionEvent e = new ConnectionEvent(false);
        e.connecting = false;
        return e;
    }

    public boolean isConnected() {
        return connected;
    }

    public static ConnectionEvent connecting() {
        final ConnectionEvent e = new ConnectionEvent(false);
        e.connecting = true;
        return e;
    }

    public boolean isConnecting() {
        return connecting;
    }

}
