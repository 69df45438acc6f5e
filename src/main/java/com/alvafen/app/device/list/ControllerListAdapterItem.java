/*
 * Adapter entry that wraps an Item, inflates the item_list_controller layout and binds it through
 * a ControllerListItemViewHolder tied to the owning adapter.
 */
package com.alvafen.app.device.list;

import android.view.View;

import com.alvafen.R;
import com.alvafen.app.common.list.AdapterItem;
import com.alvafen.domain.Item;

public class ControllerListAdapterItem extends AdapterItem<Item, ControllerListItemViewHolder> {
    public ControllerListAdapterItem(Item item) {
        super(item);
    }

    @Override
    protected ControllerListItemViewHolder createViewHolder(AviOnListAdapter adapter, View itemView) {
        return new ControllerListItemViewHolder(itemView, adapter);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.item_list_controller;
    }
}
