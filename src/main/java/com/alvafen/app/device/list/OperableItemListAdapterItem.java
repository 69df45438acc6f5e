/*
 * Wraps one operable item as a list row. The row uses the item_list_device layout and binds
 * through an OperableItemListItemViewHolder, which is also handed the owning adapter.
 */
package com.alvafen.app.device.list;

import android.view.View;

import com.alvafen.R;
import com.alvafen.app.common.list.AdapterItem;
import com.alvafen.domain.OperableItem;

public class OperableItemListAdapterItem extends AdapterItem<OperableItem, OperableItemListItemViewHolder> {

	public OperableItemListAdapterItem(OperableItem model) {
		super(model);
	}

	@Override
	protected OperableItemListItemViewHolder createViewHolder(AviOnListAdapter adapter, View view) {
		return new OperableItemListItemViewHolder(view, adapter);
	}

	@Override
	public int getLayoutRes() {
		return R.layout.item_list_device;
	}

}
