package com.alvafen.bus;

import com.alvafen.event.Event;

/**
 * Posted after each step of a multi-message mesh operation (schedules, scenes): progress steps
 * done out of total.
 */
public class MeshOperationProgressEvent implements Event {

    private int progress;

    private int total;

    public MeshOperationProgressEvent(int progress, int total) {
        this.progress = progress;
        this.total = total;
    }

    public int getProgress() {
        return progress;
    }

    public int getTotal() {
        return total;
    }
}
