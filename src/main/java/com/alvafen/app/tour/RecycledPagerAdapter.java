package com.alvafen.app.tour;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.LinkedList;
import java.util.Queue;

/**
 * {@link PagerAdapter} that works with a ViewHolder pattern: pages destroyed by the
 * {@link android.support.v4.view.ViewPager} are queued and rebound later instead of being inflated again.
 */
public abstract class RecycledPagerAdapter<VH extends RecycledPagerAdapter.ViewHolder> extends PagerAdapter {

    /**
     * Pages removed in destroyItem wait here in FIFO order. The queue holds only pages that were
     * destroyed and not yet reused.
     */
    Queue<VH> destroyedItems = new LinkedList<>();

    /**
     * Return a new VH
     *
     * @param container The containing View in which the page will be shown.
     * @return The instantiated VH
     */
    public abstract VH onCreateViewHolder(ViewGroup container);

    /**
     * Bind a VH, the position will identify the page to represent.
     *
     * @param viewHolder The view to associate with page
     * @param position   The position of the page to be shown.
     */
    public abstract void onBindViewHolder(VH viewHolder, int position);

    /**
     * Final because should not be overridden.
     */
    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // poll returns null on an empty queue, and that is the signal to inflate a new page.
        VH recycledItem = destroyedItems.poll();
        if (recycledItem != null) {
        /* We can bind directly, without inflation */
            container.addView(recycledItem.itemView);
            // A recycled view is attached before it is rebound. A new view is bound before it is
            // attached.
            onBindViewHolder(recycledItem, position);
        } else {
        /* We have to inflate, no VH available */
            VH viewHolder = onCreateViewHolder(container);
            onBindViewHolder(viewHolder, position);
            container.addView(viewHolder.itemView);
            return viewHolder;
        }
        return recycledItem;
    }

    /**
     * Final because should not be overridden.
     */
    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // The cast is unchecked. object is always a VH, because instantiateItem returns only
        // holders.
        VH viewHolder = (VH) object;
        container.removeView(viewHolder.itemView);
    /* Recycle Time */
        destroyedItems.add(viewHolder);
    }

    /**
     * This method *has* to be overridden in order to tell the {@link android.support.v4.view.ViewPager} that the object
     * is indeed the correct VH for the shown View.
     */
    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // The pager keys pages by holder, so the holder's root view must be the very view that was
        // added to the container.
        return ((VH) object).itemView == view;
    }

    /**
     * Holds the root view of a page.
     */
    public static abstract class ViewHolder {

        /**
         * The root view that is added to and removed from the pager container.
         */
        final View itemView;

        public ViewHolder(final View itemView) {
            this.itemView = itemView;
        }
    }
}
