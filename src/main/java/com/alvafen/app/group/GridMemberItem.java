/*
 * Holds one grid cell's data: its title, picture, on state, locator and capability flags. Its
 * integer id alone is its identity. The type is Serializable because whole lists of it travel in
 * fragment arguments, and its ItemLocator field goes with them.
 */
package com.alvafen.app.group;

import com.alvafen.domain.ItemLocator;

import java.io.Serializable;

public class GridMemberItem implements Serializable {

	public int id;
	private boolean isScenable = false;
	private boolean isScheduleV2 = false;
	private boolean mHasSchedules = false;
	private boolean isGroup = false;
	public String title;
	/**
	 * These fields have package access, so other classes in this package can read them directly,
	 * as GridAdapter does with title.
	 */
	ItemLocator itemLocator;
	boolean on;
	String pictureID;
	private String pictureLastUpdate;

	/**
	 * Every flag is stored exactly as given. Defaults of false apply only to fields the
	 * constructor does not set, and here it sets all of them.
	 */
	public GridMemberItem(int id, String title, ItemLocator itemLocator, boolean on, String pictureID, String pictureLastUpdate, boolean isScenable, boolean isScheduleV2, boolean hasSchedules, boolean isGroup) {
        this.id = id;
        this.title = title;
        this.itemLocator = itemLocator;
        this.on = on;
        this.pictureID = pictureID;
        this.pictureLastUpdate = pictureLastUpdate;
        this.isScenable = isScenable;
        this.isScheduleV2 = isScheduleV2;
        this.mHasSchedules = hasSchedules;
        this.isGroup = isGroup;
    }
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public ItemLocator getItemLocator() {
		return itemLocator;
	}
	public void setItemLocator(ItemLocator itemLocator) {
		this.itemLocator = itemLocator;
	}
	public boolean isOn() {
		return on;
	}
	public void setOn(boolean on) {
		this.on = on;
	}
	public String getPictureID() {
		return pictureID;
	}

    public String getPictureLastUpdate() {
        return pictureLastUpdate;
    }

    public boolean isScenable() {
        return isScenable;
    }

    /**
     * Two items are equal when their ids match, whatever their title or state. Lists and sets
     * therefore treat items with the same id as the same member.
     */
    @Override
    public boolean equals(Object obj) {
        final GridMemberItem other = (GridMemberItem) obj;
        return other.getId() == id;
    }

    /**
     * Returns the id, which keeps it consistent with equals.
     */
    @Override
    public int hashCode() {
        return id;
    }

    public boolean isScheduleV2() {
        return isScheduleV2;
    }

    public boolean hasSchedules() {
        return mHasSchedules;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }

}
