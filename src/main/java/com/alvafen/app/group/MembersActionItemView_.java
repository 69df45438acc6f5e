/*
 * Supplies the permissions manager at construction and inflates `item_list_member_action` into
 * this view on the first `onFinishInflate`. It then looks up the three child views used by `bind`.
 * Both `build` methods create the view and run the inflation in one call, for rows made in code.
 */
package com.alvafen.app.group;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MembersActionItemView_
		extends
			MembersActionItemView
		implements
			HasViews,
			OnViewChangedListener
{

	private boolean alreadyInflated_ = false;
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public MembersActionItemView_(Context context) {
		super(context);
		init_();
	}

	public MembersActionItemView_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public static MembersActionItemView build(Context context, AttributeSet attrs) {
		MembersActionItemView_ instance = new MembersActionItemView_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		// Both `build` and XML inflation call `onFinishInflate`, so this flag keeps the layout
		// from being inflated twice.
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.item_list_member_action, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T internalFindViewById(int id) {
		// Searches this view's own hierarchy, which holds the inflated layout.
		return (T) findViewById(id);
	}

	private void init_() {
		// Swapping in this instance's notifier makes the registration attach to it. The previous
		// notifier is restored so unrelated views keep theirs.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		permissionsManager = PermissionsManager_.getInstance_(getContext());
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	public static MembersActionItemView build(Context context) {
		MembersActionItemView_ instance = new MembersActionItemView_(context);
		instance.onFinishInflate();
		return instance;
	}

	public void onViewChanged(HasViews hasViews) {
		itemName = (TextView) hasViews.internalFindViewById(R.id.item_name);
		itemNewName = (EditText) hasViews.internalFindViewById(R.id.item_new_name);
		editButton = (ImageView) hasViews.internalFindViewById(R.id.edit_button);
	}

}
