package com.alvafen.app.common.list;

import android.support.v7.widget.RecyclerView;

import java.util.List;

public abstract class GenericAdapter<I, VH extends ViewHolder> extends RecyclerView.Adapter<VH> {

	/**
	 * Varargs lets callers pass several lists in one call.
	 */
	public abstract void updateList (List<I>... items);

	public abstract boolean addItem (I item);

	public abstract boolean addItem (I item, int index);

	public abstract boolean removeItem (I item);

	public abstract boolean removeItem (I item, int index);

	public abstract void notifyItemChanged (I item);

	public abstract void notifyItemChanged (I item, int position);

	public abstract boolean contains (I item);

	public abstract boolean contains (I item, int index);

	public abstract int getPosition (I item);

	public abstract int getPosition (I item, int index);
}
