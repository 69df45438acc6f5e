/*
 * Carries dim and cct values and the controller event, EVENT_1 or EVENT_2, they belong to.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public final class TargetConfiguredEvent implements Event {

    private ControllerEvent controllerEvent;
    private int dim = 0;
    private int cct = 0;

    public TargetConfiguredEvent(int dim, int cct, ControllerEvent controllerEvent) {

        this.controllerEvent = controllerEvent;
        this.dim = dim;
        this.cct = cct;
    }

    /**
     * Sets only dim from value and leaves cct at 0. For example, new TargetConfiguredEvent(50,
     * EVENT_1) gives dim 50 and cct 0.
     */
    public TargetConfiguredEvent(int value, ControllerEvent controllerEvent) {
        this.controllerEvent = controllerEvent;
        this.dim = value;
    }

    public ControllerEvent getControllerEvent() {
        return controllerEvent;
    }

    public int getDim() {
        return dim;
    }

    public int getCct() {
        return cct;
    }

    public enum ControllerEvent {EVENT_1, EVENT_2}

}
