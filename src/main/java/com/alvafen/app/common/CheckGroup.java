/*
 * Abstract linear list of check buttons, one per item, built by subclasses through buildView.
 * items and checks are parallel lists kept aligned by index. Any click reports the full current
 * selection to the listener, which must be set beforehand.
 */
package com.alvafen.app.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class CheckGroup<I,V extends CompoundButton> extends LinearLayout implements View.OnClickListener {

	private OnSelectItemsListener<I,V> listener;

	private List<I> items = new ArrayList<I>();
	private List<V> checks = new ArrayList<V>();

	public CheckGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(OnSelectItemsListener<I,V> listener) {
		this.listener = listener;
	}
	
	/**
	 * Appending to both lists together keeps index i of items matching index i of checks.
	 */
	public void addItem(I item){
		V check = buildView(item);
		check.setOnClickListener(this);
		addView(check);
		checks.add(check);
		items.add(item);
	}

	public void addItems(Collection<I> items){
		for (I item : items)
			addItem(item);
	}

	public void selectItems(List<I> items){
		for (int i = 0; i < this.items.size(); i++) {
			CompoundButton check = checks.get(i);
			I item = this.items.get(i);
			// Membership uses the items' equals, and items absent from the argument are unchecked.
			check.setChecked(items.contains(item));
		}
	}

	public List<I> getSelectedItems(){
		List<I> items = new ArrayList<I>();
		for (int i = 0; i < this.items.size(); i++) {
			CompoundButton check = checks.get(i);
			I item = this.items.get(i);
			if (check.isChecked())
				items.add(item);
		}
		return items;
	}

	@Override
	public void onClick(View v) {
		// Fires for every click, whether it checked or unchecked a box, with a freshly built list.
		listener.onSelectedItemsChange(this, getSelectedItems());
	}

	protected abstract V buildView(I item);

	public interface OnSelectItemsListener<I,V extends CompoundButton> {
		void onSelectedItemsChange(CheckGroup<I,V> sender, List<I> selectedItems);
	}
}
