// Stand-in for FlexibleAdapter (eu.davidea.flexibleadapter.FlexibleAdapter). The served
// eu.davidea:flexible-adapter 5.1.0 is built on AndroidX, while this app's lists use the support
// library's RecyclerView, so it cannot be used. A RecyclerView adapter over a list of items: each
// item's layout is its view type; when headers are shown, a section's header comes before the first
// item of the section; sticky headers keep the header of the top section drawn at the top of the
// list; rows whose items are draggable can be moved by their drag handle.
package eu.davidea.flexibleadapter;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.items.ISectionable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the library's adapter, addItem, removeItem and updateDataSet here only change the lists
 * and never call notify, so after each one the caller must notify the RecyclerView or it shows
 * stale rows.
 */
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        /**
         * @return true when the tap was handled
         */
        boolean onItemClick(int position);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    public OnItemClickListener mItemClickListener;
    public OnItemLongClickListener mItemLongClickListener;

    /** The items, without headers. */
    private final List<T> mItems = new ArrayList<>();
    /** What the list shows: the items, with the section headers when they are shown. */
    private final List<IFlexible> mShown = new ArrayList<>();

    private boolean headersShown = false;
    private boolean unlinkAllItemsOnRemoveHeaders = false;
    private boolean stickyHeaders = false;
    private boolean handleDragEnabled = false;

    private RecyclerView mRecyclerView;
    private ItemTouchHelper mItemTouchHelper;
    private final StickyHeaderDecoration stickyHeaderDecoration = new StickyHeaderDecoration();

    public FlexibleAdapter(List<T> items) {
        this(items, null);
    }

    public FlexibleAdapter(List<T> items, Object listeners) {
        if (items != null) {
            mItems.addAll(items);
        }
        rebuildShown();
        addListener(listeners);
    }

    /**
     * Takes the click and long-click listeners the object implements.
     */
    public FlexibleAdapter<T> addListener(Object listener) {
        // Only these two listener types are taken; the library's adapter also takes its other
        // listeners, such as the move and swipe ones, which this stub ignores.
        if (listener instanceof OnItemClickListener) {
            mItemClickListener = (OnItemClickListener) listener;
        }
        if (listener instanceof OnItemLongClickListener) {
            mItemLongClickListener = (OnItemLongClickListener) listener;
        }
        return this;
    }

    public FlexibleAdapter<T> initializeListeners(Object listener) {
        return addListener(listener);
    }

    public FlexibleAdapter<T> setDisplayHeadersAtStartUp(boolean displayHeaders) {
        if (headersShown != displayHeaders) {
            headersShown = displayHeaders;
            rebuildShown();
            notifyDataSetChanged();
        }
        return this;
    }

    /**
     * Whether the items lose their header link when the headers are removed.
     */
    public FlexibleAdapter<T> setUnlinkAllItemsOnRemoveHeaders(boolean unlinkAllItems) {
        // The flag is only stored and nothing in this stub reads it, so items keep their header
        // links, while the library unlinks them when the headers are removed.
        this.unlinkAllItemsOnRemoveHeaders = unlinkAllItems;
        return this;
    }

    public FlexibleAdapter<T> setStickyHeaders(boolean sticky) {
        this.stickyHeaders = sticky;
        if (sticky && !headersShown) {
            setDisplayHeadersAtStartUp(true);
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeItemDecoration(stickyHeaderDecoration);
            if (sticky) {
                mRecyclerView.addItemDecoration(stickyHeaderDecoration);
            }
        }
        return this;
    }

    public FlexibleAdapter<T> setHandleDragEnabled(boolean handleDragEnabled) {
        this.handleDragEnabled = handleDragEnabled;
        return this;
    }

    public boolean isHandleDragEnabled() {
        return handleDragEnabled;
    }

    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        if (mItemTouchHelper != null) {
            mItemTouchHelper.startDrag(viewHolder);
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * The items without the headers, in list order.
     */
    public List<T> getCurrentItems() {
        return Collections.unmodifiableList(mItems);
    }

    public IFlexible getItem(int position) {
        return position >= 0 && position < mShown.size() ? mShown.get(position) : null;
    }

    /**
     * The position of this very item in the list, or -1.
     */
    public int getGlobalPositionOf(IFlexible item) {
        for (int position = 0; position < mShown.size(); position++) {
            if (mShown.get(position) == item) {
                return position;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Adds the item at the end; the caller tells the RecyclerView.
     */
    public void addItem(T item) {
        mItems.add(item);
        rebuildShown();
    }

    /**
     * Removes the item at the position; the caller tells the RecyclerView.
     */
    public void removeItem(int position) {
        IFlexible item = getItem(position);
        for (int index = 0; index < mItems.size(); index++) {
            if (mItems.get(index) == item) {
                mItems.remove(index);
                break;
            }
        }
        rebuildShown();
    }

    /**
     * Replaces all items; the caller tells the RecyclerView.
     */
    public void updateDataSet(List<T> items) {
        mItems.clear();
        mItems.addAll(items);
        rebuildShown();
    }

    public void moveItem(int fromPosition, int toPosition) {
        IFlexible from = getItem(fromPosition);
        IFlexible to = getItem(toPosition);
        int fromIndex = -1;
        int toIndex = -1;
        for (int index = 0; index < mItems.size(); index++) {
            if (mItems.get(index) == from) {
                fromIndex = index;
            }
            if (mItems.get(index) == to) {
                toIndex = index;
            }
        }
        if (fromIndex < 0 || toIndex < 0) {
            return;
        }
        mItems.add(toIndex, mItems.remove(fromIndex));
        rebuildShown();
        notifyItemMoved(fromPosition, toPosition);
    }

    private void rebuildShown() {
        mShown.clear();
        IHeader lastHeader = null;
        for (T item : mItems) {
            if (headersShown && item instanceof ISectionable) {
                IHeader header = ((ISectionable) item).getHeader();
                if (header != null && (lastHeader == null || !header.equals(lastHeader))) {
                    mShown.add(header);
                }
                lastHeader = header;
            }
            mShown.add(item);
        }
    }

    private IHeader getSectionHeaderAt(int position) {
        for (int index = position; index >= 0; index--) {
            IFlexible item = getItem(index);
            if (item instanceof IHeader) {
                return (IHeader) item;
            }
            if (item instanceof ISectionable && ((ISectionable) item).getHeader() != null) {
                return ((ISectionable) item).getHeader();
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return mShown.size();
    }

    @Override
    public int getItemViewType(int position) {
        return mShown.get(position).getLayoutRes();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        for (IFlexible item : mShown) {
            if (item.getLayoutRes() == viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
                return item.createViewHolder(view, this);
            }
        }
        throw new IllegalStateException("No item has the layout " + viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        mShown.get(position).bindViewHolder(this, holder, position, payloads);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        mItemTouchHelper = new ItemTouchHelper(new DragCallback());
        mItemTouchHelper.attachToRecyclerView(recyclerView);
        if (stickyHeaders) {
            recyclerView.removeItemDecoration(stickyHeaderDecoration);
            recyclerView.addItemDecoration(stickyHeaderDecoration);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        recyclerView.removeItemDecoration(stickyHeaderDecoration);
        if (mItemTouchHelper != null) {
            mItemTouchHelper.attachToRecyclerView(null);
            mItemTouchHelper = null;
        }
        mRecyclerView = null;
    }

    /** Moves draggable rows up and down, started from a holder's drag handle. */
    private class DragCallback extends ItemTouchHelper.Callback {

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            IFlexible item = getItem(viewHolder.getAdapterPosition());
            int dragFlags = handleDragEnabled && item != null && item.isDraggable()
                    ? ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            IFlexible targetItem = getItem(target.getAdapterPosition());
            if (targetItem == null || !targetItem.isDraggable()) {
                return false;
            }
            moveItem(source.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        /**
         * Long-press dragging is fixed off and swipe is never enabled, where the library lets both
         * be set; rows move only from a drag handle.
         */
        @Override
        public boolean isLongPressDragEnabled() {
            return false;
        }
    }

    /** Draws the header of the section at the top of the list over the list's first rows. */
    private class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

        private IHeader shownHeader;
        private RecyclerView.ViewHolder headerHolder;

        /**
         * The sticky header is only painted over the list, so it takes no taps, unlike the
         * library's, which lays a real header view over the RecyclerView.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
            if (parent.getChildCount() == 0) {
                return;
            }
            int topPosition = parent.getChildAdapterPosition(parent.getChildAt(0));
            IHeader header = topPosition != RecyclerView.NO_POSITION ? getSectionHeaderAt(topPosition) : null;
            if (header == null) {
                return;
            }
            if (header != shownHeader || headerHolder == null) {
                View view = LayoutInflater.from(parent.getContext()).inflate(header.getLayoutRes(), parent, false);
                headerHolder = header.createViewHolder(view, FlexibleAdapter.this);
                header.bindViewHolder(FlexibleAdapter.this, headerHolder, getGlobalPositionOf(header), Collections.emptyList());
                int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
                int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                view.measure(widthSpec, heightSpec);
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                shownHeader = header;
            }
            View headerView = headerHolder.itemView;
            // The next section's header pushes this one up as it arrives.
            float offset = 0;
            if (parent.getChildCount() > 1) {
                View next = parent.getChildAt(1);
                int nextPosition = parent.getChildAdapterPosition(next);
                if (getItem(nextPosition) instanceof IHeader && next.getTop() < headerView.getHeight()) {
                    offset = next.getTop() - headerView.getHeight();
                }
            }
            canvas.save();
            canvas.translate(0, offset);
            headerView.draw(canvas);
            canvas.restore();
        }
    }
}
