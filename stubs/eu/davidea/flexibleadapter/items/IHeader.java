// Stand-in for FlexibleAdapter's IHeader (eu.davidea.flexibleadapter.items); see IFlexible for why.
// A section header: the adapter shows it above the first item of its section.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;

public interface IHeader<VH extends RecyclerView.ViewHolder> extends IFlexible<VH> {
}
