/*
 * Callbacks through which the hex keyboard asks its host to send or erase text.
 */
package com.alvafen.app.device.test;

public interface OnHexKeyboardChangedListener {

    void sendMessage();

    void clear(boolean deleteAll);
}
