/*
 * A list row that shows one existing group or scene member, or a create-new row when the item's
 * aviId is -1. `bind` picks the mode. An existing row shows the name with an edit button that
 * opens the item's settings. The create row shows a name field with an add button, which checks
 * the name and starts MembersActivity to create a group or scene. Each path that launches an
 * activity posts a DismissEvent so the host dialog closes. At the end, `bind` enables or disables
 * the field and button by permission.
 */
package com.alvafen.app.group;

import static com.alvafen.app.group.MembersActivity.MembersType.GROUP;
import static com.alvafen.app.group.MembersActivity.MembersType.SCENE;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvafen.R;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.device.details.OperableItemSettingsActivity_;
import com.alvafen.app.ota.OTAHelper;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item.Tag;
import com.alvafen.domain.OperableItem;
import com.alvafen.event.EventManager;
import com.alvafen.util.MessageValidationStatus;
import com.alvafen.util.OperableItemHelper;
import com.alvafen.util.StringUtils;
import com.alvafen.util.ViewUtils;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.item_list_member_action)
public class MembersActionItemView extends LinearLayout
{

	@ViewById(R.id.item_name)
	protected TextView itemName;

	@ViewById(R.id.item_new_name)
	protected EditText itemNewName;

	@ViewById(R.id.edit_button)
	protected ImageView editButton;

	@Bean
	protected PermissionsManager permissionsManager;

	/**
	 * Used only to post DismissEvent.
	 */
	private EventManager eventManager = new EventManager();

	public MembersActionItemView(Context context) {
		super(context);
	}

	public MembersActionItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * For a Group base item, this checks the group's status first. Status 0 launches at once.
	 * Statuses 1 and 3 show an "update needed" alert. Status 2 names a device and also offers to
	 * start its update. Status 4 shows a "scenes not supported" alert. Any other status does
	 * nothing. Every alert's OK runs `positiveAction`, which still creates the scene. Non-group
	 * items launch directly.
	 */
	private void createScene(OperableItem item, final String newName) {
		if (item instanceof Group) {
			final Group group = (Group)item;
			Runnable positiveAction = new Runnable() {
				@Override
				public void run() {
					MembersActivity_.intent(getContext())
							.itemLocator(group.getLocator())
							.newName(newName)
							.membersType(SCENE)
							.start();
					dismissDialog();
				}
			};

			MessageValidationStatus status = OperableItemHelper.checkOperableItemStatus(getContext(), group, true);
			// The row's context must be an Activity here, because the alerts need its fragment
			// manager.
			Activity context = (Activity)getContext();
			switch (status.getStatus()) {
				case 0:
					MembersActivity_.intent(getContext()).itemLocator(item.getLocator()).newName(newName)
							.membersType(SCENE).start();
					dismissDialog();
					break;
				case 1:
				case 3:
					OperableItemHelper.showAlert(context.getFragmentManager(), R.string.update_some_needed_message,
							R.string.update_needed_title, R.string.create_scene_positive_ok, R.string.cancel,
							positiveAction, null);
					break;
				case 2:
					OperableItemHelper.showAlert(context.getFragmentManager(),
							getResources().getString(R.string.sceneable_with_upgrade_message,
									status.getSpecialDeviceName()), R.string.update_needed_title, R.string.create_scene_positive_ok,
							R.string.update, R.string.cancel, positiveAction,
							new Runnable() {
								@Override
								public void run() {
									// The update is started on the device the message names.
									OTAHelper.startOTA(OperableItemHelper.findUpdateableDevice(group), getContext());
									dismissDialog();

								}
							}, null);
					break;
				case 4:
					OperableItemHelper.showAlert(context.getFragmentManager(),
							R.string.scenes_group_no_update_message, R.string.scenes_not_supported_group_title,
							R.string.create_scene_positive_ok, R.string.cancel, positiveAction, null);
					break;
			}
		} else {
			MembersActivity_.intent(getContext()).itemLocator(item.getLocator()).newName(newName)
					.membersType(SCENE).start();
			this.dismissDialog();
		}
	}

	public void bind(final OperableItem listItem, final OperableItem baseItem, final boolean forResult) {
		// The -1 aviId is what marks the create-new row.
		if (listItem.getAviId() == -1) {
			itemName.setVisibility(View.GONE);
			itemNewName.setVisibility(View.VISIBLE);
			itemNewName.setHint((Tag.GROUP.equals(listItem.getTypeTag())) ? R.string.create_new_group
					: R.string.create_new_scene);
			editButton.setImageResource(R.drawable.add_ic);
			editButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The emptiness check uses the untrimmed text, while the name passed on is
					// trimmed.
					if (!StringUtils.isNullOrEmpty(itemNewName.getText().toString())) {
						if (Tag.GROUP.equals(listItem.getTypeTag())) {
							MembersActivity_.IntentBuilder_ intentBuilder;
							// `baseItem` is null when the dialog was opened without an item, so
							// the new group starts with no base locator.
							if (baseItem != null) {
								intentBuilder = MembersActivity_.intent(getContext()).itemLocator(baseItem.getLocator())
										.newName(itemNewName.getText().toString().trim()).membersType(GROUP);
							} else {
								intentBuilder = MembersActivity_.intent(getContext())
										.newName(itemNewName.getText().toString().trim()).membersType(GROUP);
							}
							if (forResult) {
								// Request code for creating a new group
								intentBuilder.finishWithCreatedEvent(true).startForResult(970);
							} else {
								intentBuilder.start();
							}
							dismissDialog();
						} else {
							if (baseItem != null) {
								createScene(baseItem, itemNewName.getText().toString().trim());
							} else {
								MembersActivity_.intent(getContext()).newName(itemNewName.getText().toString().trim())
										.membersType(SCENE).start();
								dismissDialog();
							}
						}
					} else {
						// On an empty name, the first tap only focuses the field. A tap while the
						// field is focused shows the empty-name toast. Either way the keyboard is
						// shown.
						if (itemNewName.isFocused()) {
							if (Tag.GROUP.equals(listItem.getTypeTag())) {
								Toast.makeText(getContext(), R.string.empty_group_name, Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(getContext(), R.string.empty_scene_name, Toast.LENGTH_SHORT).show();
							}
						} else {
							itemNewName.requestFocus();
						}
						showKeyboard(itemNewName);
					}
				}
			});
		} else {
			itemNewName.setVisibility(View.GONE);
			itemName.setVisibility(View.VISIBLE);
			itemName.setText(listItem.getName());
			editButton.setImageResource(R.drawable.edit_ic);
			editButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					OperableItemSettingsActivity_.intent(getContext()).locator(listItem.getLocator()).start();
					dismissDialog();
				}
			});
		}
		// The name field needs both access and create availability, while the edit button needs
		// only access. This is applied to both the create row and existing rows.
		if (Tag.GROUP.equals(listItem.getTypeTag())) {
			ViewUtils.enableDisableView(itemNewName, (permissionsManager.hasGroupAccess() && permissionsManager
					.isGroupCreateAvailable()));
			ViewUtils.enableDisableView(editButton, permissionsManager.hasGroupAccess());
		} else {
			ViewUtils.enableDisableView(itemNewName, (permissionsManager.hasScenesAccess() && permissionsManager
					.isScenesCreateAvailable()));
			ViewUtils.enableDisableView(editButton, permissionsManager.hasScenesAccess());
		}
	}

	/**
	 * Closes the host dialog through the bus instead of holding a reference to it.
	 */
	private void dismissDialog() {
		eventManager.post(new DismissEvent());
	}

	private void showKeyboard(View view) {
		InputMethodManager ind = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		ind.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

}
