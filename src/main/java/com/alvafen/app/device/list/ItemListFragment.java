/*
 * Abstract base for list fragments that keep a RecyclerView adapter in step with a collection of
 * items. populate either reconciles the whole list or refreshes one row. After a full reconcile
 * that finds changes, it always ends with updateListView. With notify set, it hands the reload to
 * refreshList instead of editing rows one by one. Subclasses supply both hooks, and row edits
 * schedule a delayed scroll.
 */
package com.alvafen.app.device.list;

import android.app.Fragment;
import android.support.v7.widget.RecyclerView;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.common.OverlayDialogHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Item;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;

@EFragment
public abstract class ItemListFragment extends Fragment implements Subscriber {

	@Bean
	protected AviOnSession session;

	@Bean
	protected OverlayDialogHelper overlayDialogHelper;

	/**
	 * Each fragment instance builds its own EventManager when constructed rather than having one
	 * injected.
	 */
	protected EventManager eventManager = new EventManager();

	protected LinearLayoutManagerWithSmoothScroller linearLayoutManagerWithSmoothScroller;

	/**
	 * Runs on the UI thread, where the adapter and its list lay out. An id of 0 reconciles the
	 * whole list; any other id refreshes only the matching row.
	 */
	@UiThread
	protected void populate(final String TAG, final int deviceAviId, Collection<? extends Item> items, AviOnListAdapter listAdapter, RecyclerView listView, boolean notify) {
		if (deviceAviId == 0 /* all devices */) {
			AviOnLogger.d(TAG, "populate all items...");
			// Items the adapter shows that the incoming collection lacks, and incoming items the
			// adapter lacks. Both sides are copied into fresh hash sets, so changing the adapter
			// while iterating leaves this set unchanged.
			Set<Item> difference = Sets.symmetricDifference(Sets.newHashSet(listAdapter.getModelItems()), Sets.newHashSet(items));
			AviOnLogger.d(TAG, "Diff. size: " + difference.size());
			if (!difference.isEmpty()) {
				AviOnLogger.d(TAG, "there are " + difference.size() + " difference/s to update, refreshing list");
				// With notify true, the per-item loop is skipped entirely and the subclass reloads
				// the whole list.
				if (notify) {
					AviOnLogger.d(TAG, "refresh all header lists");
					refreshList();
				}
				else {
					for (Item item : difference) {
						// An item in the difference that the adapter already holds must be missing
						// from the incoming collection, so it is removed; otherwise it is new and
						// gets appended.
						if (listAdapter.contains(item)) {
							AviOnLogger.d(TAG, "removing item: " + item.getAviId() + " " + item.getName());
							// The position is read before removeItem, because after removal the
							// item can no longer be located in the adapter.
							int position = listAdapter.getPosition(item);
							listAdapter.removeItem(item);
							listAdapter.notifyItemRangeRemoved(position, 1);
							// After a removal, the list scrolls back to the first row.
							scrollList(listView, 0);
						}
						else {
							AviOnLogger.d(TAG, "adding item: " + item.getAviId() + " " + item.getName());
							// For example, with 3 rows positionStart is 3; after addItem the count
							// is 4, so the range inserted is position 3, length 1.
							int positionStart = listAdapter.getItemCount();
							listAdapter.addItem(item);
							listAdapter.notifyItemRangeInserted(positionStart, listAdapter.getItemCount() - positionStart);
							scrollList(listView, listAdapter.getItemCount());

						}
					}
				}
				// Runs once per call, after all row edits or the refreshList request, and only
				// when the difference was non-empty.
				updateListView();
			}
			else {
				AviOnLogger.d(TAG, "there is NO differences to update the list");
			}
		}
		else /* item */{
			// Finds the first adapter row whose id matches; with no match the Optional is absent.
			Optional<Item> any = Iterables.tryFind(listAdapter.getModelItems(), new Predicate<Item>() {
				@Override
				public boolean apply(Item input) {
					return input.getAviId() == deviceAviId;
				}
			});
			// Both a ready session and a matching row are required; either one failing only logs.
			if (session.isReady() && any.isPresent()) {
				// The row's locator is used to fetch the session's current copy of the item, which
				// replaces the row's older model.
				Item device = session.getCurrentLocation().findItem(any.get().getLocator());
				// indexOf compares by equals, so the update happens only when the fetched item
				// equals a row the adapter already holds.
				if (listAdapter.getModelItems().indexOf(device) >= 0) {
					AviOnLogger.d(TAG, "populate specific item: " + deviceAviId + " " + any.get().getName());
					listAdapter.updateItem(device);
				}
			}
			else {
				AviOnLogger.d(TAG, "request populate invalid item: " + deviceAviId);
			}
		}

	}

	/**
	 * Runs on the UI thread 500 ms later, so the scroll starts after the adapter change that
	 * queued it, not inside populate.
	 */
	@UiThread(delay = 500)
	protected void scrollList(RecyclerView listView, int itemRangePos) {
		listView.smoothScrollToPosition(itemRangePos);
	}

	public abstract void refreshList();

	protected abstract void updateListView();

}
