/*
 * Reports the state of a diagnose run, STARTED or FINISHED, with a result string. Both are set
 * once in the constructor and never change.
 */
package com.alvafen.bus;

import com.alvafen.event.Event;

public final class DiagnoseToolEvent implements Event {

    private DiagnoseState diagnoseState;

    private String result;

    public DiagnoseToolEvent(DiagnoseState diagnoseState, String result) {
        this.diagnoseState = diagnoseState;
        this.result = result;
    }

    public DiagnoseState getDiagnoseState() {
        return diagnoseState;
    }

    public String getResult() {
        return result;
    }

    public enum DiagnoseState {STARTED, FINISHED}
}
