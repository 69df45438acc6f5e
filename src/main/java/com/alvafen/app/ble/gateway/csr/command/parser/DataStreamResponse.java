package com.alvafen.app.ble.gateway.csr.command.parser;

/**
 * Contract for responses built from numbered stream chunks, with a signal for when the stream is
 * complete.
 */
public interface DataStreamResponse
{

    void appendNewData(byte[] payload, int streamNumber);

    void notifyIfNeed();

    void dataStreamCompleted();
}
