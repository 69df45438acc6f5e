/*
 * Builds each view holder from two views: the row root supplied by the adapter and a separate
 * content layout from getItemContent. The content layout is inflated through the application
 * context. Each instance stores one item and a BasicHeader, and binding passes the item to
 * showItem.
 */
package com.alvafen.app.common.list;

import android.view.LayoutInflater;
import android.view.View;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.device.list.AviOnListAdapter;
import com.alvafen.app.device.list.BasicHeader;

public abstract class ComposedAdapterItem<I, VH extends ViewHolder> extends AbstractAdapterItem<VH, BasicHeader> {

    protected I item;
    protected BasicHeader header;

    public ComposedAdapterItem (I item) {
        this.item = item;
    }

    @Override
    public VH createViewHolder (AviOnListAdapter adapter, View rootView) {
        // With a null parent, the layout params declared on the content layout's root are not
        // applied here.
        View itemContent = LayoutInflater.from(AviOnApplication.getInstance()).inflate(getItemContent(), null);
        // The adapter's root view goes in as inflatedView and the freshly inflated content as
        // superFlexView.
        VH viewHolder = createViewHolder(rootView, itemContent, adapter);
        return viewHolder;
    }

    protected abstract VH createViewHolder (View inflatedView, View superFlexView, AviOnListAdapter adapter);

    public abstract int getItemContent ();

    @Override
    public void bindViewHolder (VH holder) {
        holder.showItem(item);
    }

    @Override
    public boolean equals (Object object) {
        // As in AdapterItem, equality ignores the items and compares layout resources alone.
        if (object instanceof ComposedAdapterItem) {
            ComposedAdapterItem itemAux = (ComposedAdapterItem) object;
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
