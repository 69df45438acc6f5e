/*
 * Adapts FlexibleAdapter's item callbacks to two narrower hooks. Creating a view holder receives
 * the adapter cast to AviOnListAdapter. Binding drops the adapter, position and payloads and
 * passes only the holder.
 */
package com.alvafen.app.common.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alvafen.app.device.list.AviOnListAdapter;
import com.alvafen.app.device.list.IAviOnAdapter;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IHeader;

import java.util.List;

public abstract class AbstractAdapterItem<VH extends RecyclerView.ViewHolder, HEADER extends IHeader> extends AbstractFlexibleItem<VH> implements IAviOnAdapter<VH, HEADER> {

    @Override
    public VH createViewHolder(View view, FlexibleAdapter adapter) {
        // The cast throws ClassCastException if this item is placed in any other kind of
        // FlexibleAdapter.
        return createViewHolder((AviOnListAdapter) adapter, view);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads) {
        bindViewHolder(holder);
    }

    protected abstract VH createViewHolder(AviOnListAdapter adapter, View view);

    protected abstract void bindViewHolder(VH holder);

}
