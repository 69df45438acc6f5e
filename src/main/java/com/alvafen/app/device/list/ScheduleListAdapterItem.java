/*
 * Wraps one schedule for the list, using the item_list_schedule layout and building its view
 * holder with the adapter given at construction.
 */
package com.alvafen.app.device.list;

import android.view.View;

import com.alvafen.R;
import com.alvafen.app.common.list.AdapterItem;
import com.alvafen.domain.schedule.Schedule;

public class ScheduleListAdapterItem extends AdapterItem<Schedule, ScheduleListItemViewHolder> {

    private ScheduleListAdapter adapter;

    /**
     * Constructor
     *
     * @param item the item to display
     */
    public ScheduleListAdapterItem(Schedule item, ScheduleListAdapter adapter) {
        super(item);

        this.adapter = adapter;
    }

    @Override
    protected ScheduleListItemViewHolder createViewHolder(AviOnListAdapter adapter, View itemView) {
        // The adapter passed here is ignored in favour of the typed field, so the holder receives
        // the ScheduleListAdapter stored at construction.
        return new ScheduleListItemViewHolder(itemView, this.adapter);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_list_schedule;
    }

}
