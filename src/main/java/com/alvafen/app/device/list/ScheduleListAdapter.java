/*
 * Holds schedules along with a selection-mode flag and a list of selected schedules that rows can
 * add to or remove from. The optional operable item is only stored and returned.
 */
package com.alvafen.app.device.list;

import com.alvafen.domain.OperableItem;
import com.alvafen.domain.schedule.Schedule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ScheduleListAdapter extends AviOnListAdapter<ScheduleListAdapterItem, Schedule> {

    private OperableItem operableItem;
    private boolean selectionMode = false;
    /**
     * With the three-argument constructor this is the caller's own list, not a copy, so additions
     * and removals here show up in it, and getSelectedSchedules returns that same live list.
     */
    private List<Schedule> schedulesSelection = new ArrayList<>();

    /**
     * Constructor
     *
     * @param items    the items
     */
    public ScheduleListAdapter(Collection<Schedule> items) {
        super(items);
    }

    public ScheduleListAdapter(List<Schedule> items, List<Schedule> schedulesSelection, OperableItem operableItem) {
        super(items);
        this.operableItem = operableItem;
        this.schedulesSelection = schedulesSelection;
    }

    @Override
    public ScheduleListAdapterItem createAdapterItem(Schedule item) {
        return new ScheduleListAdapterItem(item, this);
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void addScheduleToSelection(Schedule schedule){
        // Duplicates are not checked, and the matching remove drops only the first equal entry.
        schedulesSelection.add(schedule);
    }

    public void removeScheduleToSelection(Schedule schedule){
        schedulesSelection.remove(schedule);
    }

    public List<Schedule> getSelectedSchedules() {
        return schedulesSelection;
    }

    public OperableItem getOperableItem() {
        return operableItem;
    }
}
