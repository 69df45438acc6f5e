package com.alvafen.app.ble.response;

/**
 * One row read from a device table (schedules, scenes): the row key and four values.
 */
public class ReadTableMessageResponse extends MessageResponse {

    private int key;
    private int value1;
    private int value2;
    private int value3;
    private int value4;

    public ReadTableMessageResponse(int key, int value1, int value2, int value3, int value4) {
        this.key = key;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
    }

    public int getValue1() {
        return value1;
    }

    public int getValue2() {
        return value2;
    }

    public int getValue3() {
        return value3;
    }

    public int getValue4() {
        return value4;
    }
}
