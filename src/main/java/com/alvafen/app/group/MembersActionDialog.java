/*
 * A full-screen dialog fragment that lists the groups or scenes of one operable item and lets the
 * user open an item's settings; with no item it offers only a create-new action. `afterViews`
 * finds the item from `itemLocator` in the session's current location and gives the adapter the
 * item's groups or scenes. It then sets a title and an info line with the name and the count shown
 * in bold. The fragment registers on the default EventBus in `onCreateDialog` and unregisters in
 * `onDismiss`. While it is registered, a DismissEvent closes it and an UpdateCredentialsEvent
 * refreshes the list.
 */
package com.alvafen.app.group;

import static com.alvafen.app.group.MembersActivity.MembersType.GROUP;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnSession;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.device.details.OperableItemSettingsActivity_;
import com.alvafen.app.group.MembersActivity.MembersType;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Item;
import com.alvafen.domain.ItemLocator;
import com.alvafen.domain.OperableItem;
import com.alvafen.util.KeyboardUtils;
import com.google.common.collect.Lists;

import de.greenrobot.event.EventBus;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.members_action)
public class MembersActionDialog extends DialogFragment
{

	/**
	 * Log tag used by the two bus handlers.
	 */
	private static String TAG = MembersActionDialog.class.getSimpleName();

	@ViewById(R.id.action_title)
	protected TextView actionTitle;

	@ViewById(R.id.info_text)
	protected TextView infoText;

	@ViewById
	protected ListView list;

	@Bean
	protected MembersActionAdapter membersActionAdapter;

	@Bean
	protected AviOnSession session;

	@Bean
	protected PermissionsManager permissionsManager;

	private EventBus eventBus = EventBus.getDefault();

	@FragmentArg
	protected ItemLocator itemLocator;

	@FragmentArg
	protected MembersType membersType;

	/**
	 * Stays false when the argument is absent; it is only passed through to the adapter.
	 */
	@FragmentArg
	protected boolean forResult = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(), R.style.FullScreenDialogTheme);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		// A retained instance survives activity recreation. `onDestroyView` clears the dismiss
		// message so that tearing down the view does not dismiss this retained dialog.
		setRetainInstance(true); // Keep the Dialog instance
		// Subscribe to bus events; the subscription is dropped in onDismiss
		if (!eventBus.isRegistered(this)) {
			eventBus.register(this);
		}
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		return view;
	}

	@AfterViews
	protected void afterViews() {
		// Stays null when there is no locator or the lookup finds nothing.
		OperableItem item = null;

		if (itemLocator != null) {
			item = session.getCurrentLocation().findOperableItem(itemLocator);
		}
		// With no item, the adapter still gets an empty list and a null base item, because the
		// no-item branches below never call `setData`.
		if (item == null) {
			membersActionAdapter.setData(Lists.newArrayList(), null, membersType, forResult);
		}

		if (GROUP.equals(membersType)) {
			// Group
			Device device = null;
			if (item != null) {
				// In group mode the found item is used as a Device. The Device supplies the groups
				// list and group count, and it is passed on so `setUpInfoTexts` can look up the
				// maximum number of groups.
				device = (Device)item;
				membersActionAdapter.setData(device.getGroups(), item, membersType, forResult);

				actionTitle.setText(getString(R.string.groups_for, item.getName()));
				this.setUpInfoTexts(device.getName(), device.getGroupsQuantity(), device);
			} else {
				// No item (New group action)
				actionTitle.setText(R.string.groups);
				infoText.setText(R.string.create_new_group_title);
			}
		} else {
			// Scene
			if (item != null) {
				membersActionAdapter.setData(item.getScenes(), item, membersType, forResult);

				actionTitle.setText(getString(R.string.scenes_for, item.getName()));
				// A null device makes `setUpInfoTexts` skip the max-groups lookup, which the scene
				// message does not use.
				this.setUpInfoTexts(item.getName(), item.getScenesQuantity(), null);
			} else {
				// No item (New scene action)
				actionTitle.setText(R.string.new_scenes);
				infoText.setText(R.string.create_new_scene_title);
			}
		}
		list.setItemsCanFocus(true);
		// The header is an empty view, but it still takes list position 0, so the click listener
		// subtracts one to reach the adapter row.
		list.addHeaderView(new View(getActivity()));
		list.addFooterView(new View(getActivity()));
		list.setAdapter(membersActionAdapter);

		list.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// Position is shifted by the header view
				OperableItem item = membersActionAdapter.getItem(position - 1);

				// An aviId of -1 marks the create-new row. Clicking it does nothing here, because
				// that row's own add button handles creation.
				if (item.getAviId() != -1) {
					boolean hasGroupAccess = permissionsManager.hasGroupAccess();
					// Scene rows need scenes access, and all other rows need group access. Without
					// the access the click is ignored and the dialog stays open.
					if (Item.Tag.SCENE.equals(item.getTypeTag()) ? permissionsManager.hasScenesAccess() : hasGroupAccess) {
						OperableItemSettingsActivity_.intent(getActivity()).locator(item.getLocator()).start();
						dismiss();
					}
				}
			}
		});
		// The focus request depends only on the adapter's row count; the header and footer are not
		// counted.
		if (membersActionAdapter.getCount() > 1) {
			list.requestFocus();
		}
	}

	/**
	 * Picks the "not belonging" message when `itemCount` is 0, and otherwise the "belonging"
	 * message with count and maximum, whose count-to-maximum range is bolded. Example: for the
	 * text "Lamp … 2 … 16", start is the index of "2" searched from index 4 (the name's length),
	 * and end is the last index of "16" plus 2. The name is always bolded from index 0, which
	 * relies on the message starting with the name.
	 */
	private void setUpInfoTexts(String name, int itemCount, Device device) {
		// Two span objects are needed because setting the same span object a second time only
		// moves its range.
		StyleSpan bss = new StyleSpan(Typeface.BOLD);
		StyleSpan bs = new StyleSpan(Typeface.BOLD);
		String notBelongingMsg = null;
		String belongingMsg = null;

		// Stays 0 in scene mode, where no device is passed.
		int maxGroups = 0;
		if (device != null) {
			// Only for groups
			maxGroups = session.getMaxGroups(device);
		}
		int maxScenes = session.getCurrentLocation().getMaxScenes();
		if (GROUP.equals(membersType)) {
			notBelongingMsg = this.getResources().getString(R.string.not_belonging_group_msg, name);
			belongingMsg = this.getResources().getString(R.string.belonging_group_msg, name, itemCount, maxGroups);
		} else {
			notBelongingMsg = this.getResources().getString(R.string.not_belonging_scene_msg, name);
			belongingMsg = this.getResources().getString(R.string.belonging_scene_msg, name, itemCount, maxScenes);
		}
		SpannableStringBuilder ssb = new SpannableStringBuilder(notBelongingMsg);
		if (itemCount > 0) {
			ssb = new SpannableStringBuilder(belongingMsg);

			// The search starts after the name so that digits inside the name are not taken as the
			// count.
			int start = ssb.toString().indexOf(String.valueOf(itemCount), name.length());
			int end = -1;
			if (GROUP.equals(membersType)) {
				// `lastIndexOf` finds the maximum at its final occurrence, which comes after the
				// count even when both numbers share digits.
				end = ssb.toString().lastIndexOf(String.valueOf(maxGroups)) + String.valueOf(maxGroups).length();
			} else {

				end = ssb.toString().lastIndexOf(String.valueOf(maxScenes)) + String.valueOf(maxScenes).length();
			}
			ssb.setSpan(bs, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		}
		ssb.setSpan(bss, 0, name.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		infoText.setText(ssb);
	}

	@Override
	public void onDestroyView() {
		// Clearing the dismiss message keeps the retained dialog from being dismissed when only
		// its view is destroyed.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Asks the list to redraw its rows, so that their permission-based enabled state can follow
	 * the new credentials.
	 */
	public void onEventMainThread(UpdateCredentialsEvent event) {
		AviOnLogger.i(TAG, "UpdateCredentialsEvent received, updating create menu");
		membersActionAdapter.notifyDataSetChanged();
	}

	/**
	 * Delivered on the main thread whatever thread posted the event, as the `onEventMainThread`
	 * name requires of this EventBus.
	 */
	public void onEventMainThread(DismissEvent event) {
		AviOnLogger.i(TAG, "DismissEvent received, dismiss");
		this.dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Unregistering here matches the registration in `onCreateDialog`, so no further bus
		// events reach a dismissed dialog.
		eventBus.unregister(this);
		super.onDismiss(dialog);
	}

	@Click(R.id.close_button)
	protected void close() {
		// Hides the soft keyboard first, since a row's new-name field may have opened it.
		KeyboardUtils.dismissKeyboard(getActivity(), getView());
		this.dismiss();
	}

}
