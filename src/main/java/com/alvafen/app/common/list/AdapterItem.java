package com.alvafen.app.common.list;

import android.view.View;

import com.alvafen.app.device.list.AviOnListAdapter;
import com.alvafen.app.device.list.BasicHeader;

public abstract class AdapterItem<I, VH extends ViewHolder<I>> extends AbstractAdapterItem<VH, BasicHeader> {

    protected I item;
    protected BasicHeader header;

    public AdapterItem (I item) {
        this.item = item;
    }

    @Override
    protected abstract VH createViewHolder (AviOnListAdapter adapter, View rootView);

    @Override
    public void bindViewHolder(VH holder) {
        holder.showItem(item);
    }

    @Override
    public boolean equals (Object object) {
        // Equality compares only layout resources, never the wrapped items, so two AdapterItems
        // holding different items but sharing a layout compare equal.
        if (object instanceof AdapterItem) {
            AdapterItem itemAux = (AdapterItem) object;
            return this.getLayoutRes() == itemAux.getLayoutRes();
        }
        return false;
    }

    @Override
    public BasicHeader getHeader () {
        return header;
    }

    @Override
    public void setHeader (BasicHeader header) {
        this.header = header;
    }
}
