package com.alvafen.app.common.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.alvafen.app.device.list.AviOnListAdapter;
import com.alvafen.app.device.list.IAviOnAdapter;

import eu.davidea.flexibleadapter.b.a_2;
import eu.davidea.flexibleadapter.b.f;
import eu.davidea.flexibleadapter.b_2;

import java.util.List;

/**
 * Turns the library's view-holder callbacks into two simpler abstract hooks that subclasses
 * implement.
 */
public abstract class AbstractAdapterItem<VH extends RecyclerView.ViewHolder, HEADER extends f> extends a_2<VH> implements IAviOnAdapter<VH, HEADER> {

    @Override
    public VH createViewHolder(View view, b_2 adapter) {
        // The cast means items only work inside an AviOnListAdapter; any other adapter throws
        // ClassCastException.
        return createViewHolder((AviOnListAdapter) adapter, view);
    }

    @Override
    public void bindViewHolder(b_2 adapter, VH holder, int position, List payloads) {
        // Position and payloads are dropped, so every bind redraws the whole holder.
        bindViewHolder(holder);
    }

    protected abstract VH createViewHolder(AviOnListAdapter adapter, View view);

    protected abstract void bindViewHolder(VH holder);

}
