/*
 * The concrete dialog class that the app instantiates. `builder()` stores the arguments, and
 * `onCreate` reads them into the fields and gets an adapter, session and permissions manager for
 * the activity. `onCreateView` inflates `members_action` when the parent returns no view.
 * `onViewCreated` then triggers `onViewChanged`, which looks up the views, wires the close button
 * and calls `afterViews` last. So `afterViews` always runs after both the arguments and the views
 * are in place.
 */
package com.alvafen.app.group;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnSession_;
import com.alvafen.app.PermissionsManager_;
import com.alvafen.app.group.MembersActivity.MembersType;
import com.alvafen.domain.ItemLocator;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MembersActionDialog_
		extends
			MembersActionDialog
		implements
			HasViews,
			OnViewChangedListener
{

	private View contentView_;
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	public static final String MEMBERS_TYPE_ARG = "membersType";
	public static final String FOR_RESULT_ARG = "forResult";
	public static final String ITEM_LOCATOR_ARG = "itemLocator";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Swapping in this instance's notifier makes the listener registration inside `init_`
		// attach to it. The previous notifier is restored afterwards so other components are not
		// affected.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T internalFindViewById(int id) {
		// Returns null before `onCreateView` and after `onDestroyView`.
		return (T) (contentView_ == null ? null : contentView_.findViewById(id));
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		// Falls back to inflating the layout itself when the parent returns no view.
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.members_action, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing the references keeps the retained fragment from holding views of a destroyed
		// layout; `onViewChanged` sets them again.
		contentView_ = null;
		actionTitle = null;
		infoText = null;
		list = null;
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		injectFragmentArguments_();
		// A new adapter is created on each `onCreate`, because `getInstance_` never reuses one.
		membersActionAdapter = MembersActionAdapter_.getInstance_(getActivity());
		session = AviOnSession_.getInstance_(getActivity());
		permissionsManager = PermissionsManager_.getInstance_(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}

	public void onViewChanged(HasViews hasViews) {
		actionTitle = (TextView) hasViews.internalFindViewById(R.id.action_title);
		infoText = (TextView) hasViews.internalFindViewById(R.id.info_text);
		// Uses the platform list id, which matches the `list` field's name.
		list = (ListView) hasViews.internalFindViewById(android.R.id.list);
		View childView = hasViews.internalFindViewById(R.id.close_button);
		if (childView != null) {
			childView.setOnClickListener(new OnClickListener() {

				public void onClick(View view) {
					MembersActionDialog_.this.close();
				}
			});
		}
		// Runs after every view field and click listener is set, so `afterViews` can use them.
		afterViews();
	}

	private void injectFragmentArguments_() {
		Bundle args_ = getArguments();
		// Missing keys leave the defaults: null locator, null type and false `forResult`. A null
		// type takes the scene branch in `afterViews`, since `GROUP.equals(null)` is false.
		if (args_ != null) {
			if (args_.containsKey(ITEM_LOCATOR_ARG)) {
				itemLocator = ((ItemLocator) args_.getSerializable(ITEM_LOCATOR_ARG));
			}
			if (args_.containsKey(MEMBERS_TYPE_ARG)) {
				membersType = ((MembersType) args_.getSerializable(MEMBERS_TYPE_ARG));
			}
			if (args_.containsKey(FOR_RESULT_ARG)) {
				forResult = args_.getBoolean(FOR_RESULT_ARG);
			}
		}
	}

	public static class FragmentBuilder_
			extends
				FragmentBuilder<FragmentBuilder_, MembersActionDialog>
	{

		@Override
		public MembersActionDialog build() {
			MembersActionDialog_ fragment_ = new MembersActionDialog_();
			// `args` is the Bundle that the setters below fill.
			fragment_.setArguments(args);
			return fragment_;
		}

		public FragmentBuilder_ itemLocator(ItemLocator itemLocator) {
			args.putSerializable(ITEM_LOCATOR_ARG, itemLocator);
			return this;
		}

		public FragmentBuilder_ membersType(MembersType membersType) {
			args.putSerializable(MEMBERS_TYPE_ARG, membersType);
			return this;
		}

		public FragmentBuilder_ forResult(boolean forResult) {
			args.putBoolean(FOR_RESULT_ARG, forResult);
			return this;
		}

	}

}
