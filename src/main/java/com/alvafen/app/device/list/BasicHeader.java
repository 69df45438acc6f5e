/*
 * Section header for a FlexibleAdapter list that shows one title string. createViewHolder builds a
 * SectionViewHolder over the section_list_header layout, bindViewHolder writes the title into it,
 * and equals treats headers with equal titles as the same item.
 */
package com.alvafen.app.device.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alvafen.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractHeaderItem;
import eu.davidea.viewholders.FlexibleViewHolder;

import java.util.List;

public class BasicHeader extends AbstractHeaderItem {

    private String title;

    public BasicHeader(String title) {
        this.title = title;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new BasicHeader.SectionViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        BasicHeader.SectionViewHolder vh = (BasicHeader.SectionViewHolder) holder;
        // Payloads are ignored; every bind rewrites the full title.
        vh.title.setText(title);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof BasicHeader) {
            BasicHeader inItem = (BasicHeader)o;
            return inItem.title.equals(title);
        }
        return false;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.section_list_header;
    }

    static class SectionViewHolder extends FlexibleViewHolder {

        TextView title;

        public SectionViewHolder(View view, FlexibleAdapter adapter) {
            // The third argument marks this holder as a sticky header holder, as the
            // FlexibleViewHolder constructor allows.
            super(view, adapter, true);
            title = (TextView) view.findViewById(R.id.section_view);
        }
    }
}
