/*
 * Holds two integers, a count and a max, both set once at construction and exposed read-only.
 */
package com.alvafen.app.ble.response;

public class CountMessageResponse extends MessageResponse {

    private int count;
    private int max;

    public CountMessageResponse(int count, int max) {

        this.count = count;
        this.max = max;
    }

    public int getCount() {

        return count;
    }

    public int getMax() {

        return max;
    }
}
