/*
 * Kinds of test message; the item view uses them to pick the text color and whether to add a
 * detail line.
 */
package com.alvafen.app.device.test;

public enum TestTypeMessage {
    REQUEST,
    RESPONSE,
    ACK,
    OTHER,
}
