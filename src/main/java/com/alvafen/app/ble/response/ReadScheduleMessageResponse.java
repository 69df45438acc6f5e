/*
 * Holds one schedule entry as an identifier plus two parallel groups of integers, a start and an
 * end, each with days, hour, minute, dim level and trigger. It has no constructor of its own, so
 * every field starts at zero and is filled through setters in any order. Values are stored and
 * returned exactly as set, and nothing here checks that hours or minutes fall within range or that
 * the end comes after the start.
 */
package com.alvafen.app.ble.response;

public class ReadScheduleMessageResponse extends MessageResponse {

    private int identifier;
    /**
     * Start days is a single int that is stored as given, with no decoding here.
     */
    private int startDays;
    private int startHour;
    private int startMinute;
    private int startDim;
    private int startTrigger;
    /**
     * The end group mirrors the start group field for field and has the same setter and getter
     * pattern.
     */
    private int endDays;
    private int endHour;
    private int endMinute;
    private int endDim;
    private int endTrigger;

    public int getIdentifier() {
        return identifier;
    }

    public void setIdentifier(int identifier) {
        this.identifier = identifier;
    }

    public int getStartDays() {
        return startDays;
    }

    public void setStartDays(int startDays) {
        this.startDays = startDays;
    }

    public int getStartHour() {
        return startHour;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public int getStartMinute() {
        return startMinute;
    }

    public void setStartMinute(int startMinute) {
        this.startMinute = startMinute;
    }

    public int getStartDim() {
        return startDim;
    }

    public void setStartDim(int startDim) {
        this.startDim = startDim;
    }

    public int getStartTrigger() {
        return startTrigger;
    }

    public void setStartTrigger(int startTrigger) {
        this.startTrigger = startTrigger;
    }

    public int getEndDays() {
        return endDays;
    }

    public void setEndDays(int endDays) {
        this.endDays = endDays;
    }

    public int getEndHour() {
        return endHour;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public int getEndMinute() {
        return endMinute;
    }

    public void setEndMinute(int endMinute) {
        this.endMinute = endMinute;
    }

    public int getEndDim() {
        return endDim;
    }

    public void setEndDim(int endDim) {
        this.endDim = endDim;
    }

    public int getEndTrigger() {
        return endTrigger;
    }

    public void setEndTrigger(int endTrigger) {
        this.endTrigger = endTrigger;
    }
}
