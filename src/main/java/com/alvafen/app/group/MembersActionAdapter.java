/*
 * Lists groups or scenes for the members screen. When creation is allowed and the limits are not
 * reached, it appends a placeholder entry with id NEW_ITEM. Each row is a MembersActionItemView
 * bound to its entry, the current operable item and the forResult flag. setData must be called
 * before the adapter is shown, because the list exists only after it.
 */
package com.alvafen.app.group;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alvafen.app.AviOnSession;
import com.alvafen.app.PermissionsManager;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class MembersActionAdapter extends BaseAdapter {

	/**
	 * Id of the placeholder Group or Scene that offers to create a new one.
	 */
	public static final int NEW_ITEM = -1;

	@RootContext
	protected Context context;
	
	@Bean
    protected AviOnSession session;
	
	@Bean
	protected PermissionsManager permissionsManager;
	
	private List<OperableItem> operableItemList;
	private OperableItem operableItem;
	private boolean forResult;

	public void setData(List<? extends OperableItem> operableItemList,
			OperableItem operableItem,
			MembersActivity.MembersType membersType,
			boolean forResult) {

		// Copied so adding the placeholder never changes the caller's list.
		this.operableItemList = Lists.newArrayList(operableItemList);
		this.operableItem = operableItem;
		this.forResult = forResult;
		
		// Starts from the scene limit and scene permission. GROUP mode replaces them with the
		// device's group limit, or no limit when no item is given, and the group permission.
		int numMaxGroups = session.getCurrentLocation().getMaxScenes();
		boolean available = permissionsManager.isScenesCreateAvailable();
		
		if (MembersActivity.MembersType.GROUP.equals(membersType)) {
			// In GROUP mode a non-null operableItem is cast to Device.
			numMaxGroups = operableItem != null ? session.getMaxGroups((Device) operableItem) : Integer.MAX_VALUE;
			available = permissionsManager.isGroupCreateAvailable();
		}
		
		// The location's scene count is checked only outside GROUP mode.
		boolean isScenesLimitReached = !MembersActivity.MembersType.GROUP.equals(membersType) && session.getCurrentLocation().getScenes()
				.size() >= session.getCurrentLocation().getMaxScenes();

		// getCount counts the copied list. Example: scenes mode with 5 of 5 scenes used means the
		// limit is reached and no placeholder is added. GROUP mode with a null item makes the
		// limit Integer.MAX_VALUE, so only the permission decides.
		if (getCount() < numMaxGroups && !isScenesLimitReached && available) {
			if (MembersActivity.MembersType.GROUP.equals(membersType)) {
				this.operableItemList.add(new Group(NEW_ITEM));
			} else {
				this.operableItemList.add(new Scene(NEW_ITEM));
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MembersActionItemView memberItemView;
		// A recycled row is reused and rebound, otherwise a new item view is built.
		if (convertView == null) {
			memberItemView = MembersActionItemView_.build(context);
		} else {
			memberItemView = (MembersActionItemView) convertView;
		}
		memberItemView.bind(getItem(position), operableItem, forResult);
		return memberItemView;
	}

	@Override
	public int getCount() {
		return operableItemList.size();
	}

	@Override
	public OperableItem getItem(int position) {
		return operableItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable across data changes.
		return position;
	}
}
