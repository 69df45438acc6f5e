// Stand-in for FlexibleAdapter's IFlexible (eu.davidea.flexibleadapter.items). The served
// eu.davidea:flexible-adapter 5.1.0 is built on AndroidX, while this app's lists use the support
// library's RecyclerView, so it cannot be used. An item of a FlexibleAdapter: it names its layout
// (which is also its view type), makes the view holder for it and binds itself to that holder.
package eu.davidea.flexibleadapter.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

public interface IFlexible<VH extends RecyclerView.ViewHolder> {

    int getLayoutRes();

    VH createViewHolder(View view, FlexibleAdapter adapter);

    void bindViewHolder(FlexibleAdapter adapter, VH holder, int position, List payloads);

    boolean isDraggable();

    void setDraggable(boolean draggable);
}
