/*
 * Adapter for operable items. Every item it wraps becomes an adapter item marked draggable, so
 * each row in this list can be dragged.
 */
package com.alvafen.app.device.list;

import com.alvafen.domain.OperableItem;

import java.util.Collection;

public class OperableItemListAdapter extends AviOnListAdapter<OperableItemListAdapterItem, OperableItem> {

	public OperableItemListAdapter(Collection<OperableItem> items) {
		super(items);
	}

	@Override
	public OperableItemListAdapterItem createAdapterItem(OperableItem item) {
		OperableItemListAdapterItem operableItemListAdapterItem = new OperableItemListAdapterItem(item);
		operableItemListAdapterItem.setDraggable(true);
		return operableItemListAdapterItem;
	}

}
