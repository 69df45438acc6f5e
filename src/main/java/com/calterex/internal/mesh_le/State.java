package com.calterex.internal.mesh_le;

import android.os.Bundle;

/**
 * Represents an abstract state for use in state machines.
 */
abstract class State {

    /**
     * Called when the state is entered.
     * 
     * @param data The Bundle required for the state.
     */
    abstract void enter(Bundle data);
}
