/*
 * Describes one scanned wireless network by its list number, name, signal and authentication mode.
 */
package com.alvafen.app.ble.response;

public class Wifi {
    private String name;
    private int number;
    private int signal;
    private int authMode;

    public String getName() {
        return name;
    }

    public int getNumber() {
        return number;
    }

    public int getAuthMode() {
        return authMode;
    }

    public int getSignal() {
        return signal;
    }

    public Wifi(int number, String name, int signal, int authMode) {
        this.number = number;
        this.name = name;
        this.signal = signal;
        this.authMode = authMode;
    }

    // Two networks are equal when name and auth mode match
    @Override
    public boolean equals(Object o) {
        if (o instanceof Wifi) {
            Wifi wifi = (Wifi) o;
            // Number and signal are left out, so the same network seen twice with different signal
            // strengths counts as equal; a null name throws NullPointerException here.
            return name.equals(wifi.getName()) && authMode == wifi.getAuthMode();
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses only name and auth mode, as equals does, so equal networks share a hash; a null
        // name throws here too.
        return getName().hashCode() ^ getAuthMode();
    }
}
