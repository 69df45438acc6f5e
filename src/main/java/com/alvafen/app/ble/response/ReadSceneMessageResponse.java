/*
 * Holds one scene entry as seven plain integers: a scene identifier, one member's ID, mode, colour
 * and dim level, and a transition time and mode. It has no constructor of its own, so it starts
 * with every field at zero and is filled through setters in any order. Values are stored and
 * returned exactly as given, with no check or conversion.
 */
package com.alvafen.app.ble.response;

public class ReadSceneMessageResponse extends MessageResponse {

    private int identifier;
    private int memberID;
    private int memberMode;
    private int memberColor;
    private int memberDim;
    /**
     * Transition time and mode are kept as raw integers, with no unit or range applied here.
     */
    private int transitionTime;
    private int transitionMode;

    public int getIdentifier() {

        return identifier;
    }

    public void setIdentifier(int identifier) {

        this.identifier = identifier;
    }

    public int getMemberID() {

        return memberID;
    }

    public void setMemberID(int memberID) {

        this.memberID = memberID;
    }

    public int getMemberMode() {

        return memberMode;
    }

    public void setMemberMode(int memberMode) {

        this.memberMode = memberMode;
    }

    public int getMemberColor() {

        return memberColor;
    }

    public void setMemberColor(int memberColor) {

        this.memberColor = memberColor;
    }

    public int getMemberDim() {

        return memberDim;
    }

    public void setMemberDim(int memberDim) {

        this.memberDim = memberDim;
    }

    public int getTransitionTime() {

        return transitionTime;
    }

    public void setTransitionTime(int transitionTime) {

        this.transitionTime = transitionTime;
    }

    public int getTransitionMode() {

        return transitionMode;
    }

    public void setTransitionMode(int transitionMode) {

        this.transitionMode = transitionMode;
    }
}
