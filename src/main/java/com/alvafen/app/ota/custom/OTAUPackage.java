/*
 * Holds one firmware block with its start address and splits its bytes into messages of at most 20
 * bytes, sent by index.
 */
package com.alvafen.app.ota.custom;

import java.util.Arrays;

public class OTAUPackage {
    private int initialMemoryAddress;
    private int lenght;
    private byte[] data;
    private static int MAX_MESSAGE_SIZE = 20;

    public OTAUPackage(int initialMemoryAddress, int lenght, byte[] data) {
        this.initialMemoryAddress = initialMemoryAddress;
        this.lenght = lenght;
        this.data = data;
    }

    public int getInitialMemoryAddress() {
        return this.initialMemoryAddress;
    }

    /**
     * With length 45, index 0 gives bytes 0–20, index 1 gives 20–40, index 2 gives 40–45, and
     * index 3 returns null.
     */
    public byte[] messageDataForIndex(int index){
        int messageLenght = this.lenght - MAX_MESSAGE_SIZE * index;
        if(messageLenght > 0){
            int start = index * MAX_MESSAGE_SIZE;
            int end = start + Math.min(messageLenght, MAX_MESSAGE_SIZE);
            return Arrays.copyOfRange(this.data, start, end);
        }
        return null;
    }

    /**
     * Uses the stored length rather than data.length, so 45 gives ceil(2.25) = 3.
     */
    public int messagesCount(){
        return (int) Math.ceil((float) this.lenght / MAX_MESSAGE_SIZE);
    }
}
