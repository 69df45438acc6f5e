/*
 * Adapter item contract for sectioned lists: it binds ISectionable to a view holder and header
 * type and requires a layout resource.
 */
package com.alvafen.app.device.list;

import android.support.v7.widget.RecyclerView;

import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;

public interface IAviOnAdapter<VH extends RecyclerView.ViewHolder, HEADER extends IHeader>
        extends ISectionable<VH, HEADER> {

    @Override
    int getLayoutRes();

}
