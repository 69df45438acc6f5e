/*
 * Abstract list entry that wraps an OperableItem for a composed adapter and fixes its row layout
 * to base_item_list_item; subclasses supply the rest.
 */
package com.alvafen.app.device.list;

import com.alvafen.R;
import com.alvafen.app.common.list.ComposedAdapterItem;
import com.alvafen.app.common.list.ViewHolder;
import com.alvafen.domain.OperableItem;

public abstract class BaseItemListAdapterItem extends ComposedAdapterItem<OperableItem, ViewHolder> {

    public BaseItemListAdapterItem(OperableItem item) {
        super(item);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.base_item_list_item;
    }
}
