/*
 * Links a position slot to the id of the item placed there. Identity is by position alone, and
 * Controller relies on this to replace, look up and diff the entries in its hash set.
 */
package com.alvafen.domain;

import com.google.gson.annotations.Expose;

public class ControlledItem {

	@Expose
	private int operableItemId;
	@Expose
	private int position = -1;

	public ControlledItem(int itemId) {
		setOperableItem(itemId);
	}

	public ControlledItem(int position, int itemId) {
		this.position = position;
		setOperableItem(itemId);
	}

	@Override
	public int hashCode() {
		return position;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getOperableItemId() {
		return operableItemId;
	}

	public void setOperableItem(int operableItemId) {
		this.operableItemId = operableItemId;
	}

	/**
	 * Items with equal positions are equal whatever their item ids, and hashCode returns the same
	 * position, so the two stay consistent.
	 */
	@Override
	public boolean equals(Object object) {
		ControlledItem controlledItem = (ControlledItem) object;
		return position == controlledItem.position;
	}
}
