// Stand-in for FlexibleAdapter's FlexibleViewHolder (eu.davidea.viewholders); see
// eu.davidea.flexibleadapter.items.IFlexible for why. A tap on the row goes to the adapter's item
// click listener and a long press to its long-click listener, with the row's adapter position; a
// touch on the drag handle view starts dragging the row when the adapter allows it.
package eu.davidea.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

public abstract class FlexibleViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnLongClickListener {

    protected final FlexibleAdapter mAdapter;

    public FlexibleViewHolder(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    /**
     * A sticky header's holder takes no clicks.
     */
    public FlexibleViewHolder(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view);
        this.mAdapter = adapter;
        if (!stickyHeader) {
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }
    }

    public View getContentView() {
        return itemView;
    }

    public void setDragHandleView(View view) {
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mAdapter.isHandleDragEnabled()) {
                    mAdapter.startDrag(FlexibleViewHolder.this);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && mAdapter.mItemClickListener != null) {
            mAdapter.mItemClickListener.onItemClick(position);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = getAdapterPosition();
        if (position != RecyclerView.NO_POSITION && mAdapter.mItemLongClickListener != null) {
            mAdapter.mItemLongClickListener.onItemLongClick(position);
            return true;
        }
        return false;
    }
}
