/*
 * Pairs an ON or OFF action with a Time; toString prints the action, then the time with its spaces
 * removed.
 */
package com.alvafen.domain.schedule;

public class ScheduledAction {

    public enum Action{
        ON, OFF;
    }

    private Action action;
    private Time time;

    public ScheduledAction(Action action, Time time) {
        this.action = action;
        this.time = time;
    }


    @Override
    public String toString() {
        return action + " " + time.toString().replace(" ", "");
    }

}
