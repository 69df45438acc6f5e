/*
 * One-method contract for sending a CSRMessage towards its target device.
 */
package com.alvafen.app.ble.gateway.csr.command;

public interface MessageSender
{

    void send(CSRMessage message);
}
