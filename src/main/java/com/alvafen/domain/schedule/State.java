/*
 * Two-valued on/off state in which toggle on each constant returns the other one.
 */
package com.alvafen.domain.schedule;

public enum State {
    ON {
        @Override
        public State toggle() {
            return OFF;
        }
    },
    OFF {
        @Override
        public State toggle() {
            return ON;
        }
    };

    public abstract  State toggle();
}
