/*
 * Android compound view that lets the user choose which device, group or scene controls a feature,
 * using three paging carousels and three filter buttons. Its state lives in fields: the active
 * filter decides which carousel is shown, the control status records whether an item is
 * associated, and initialPosition is the carousel page to open on. init builds the adapters, picks
 * the filter from the item's type tag and finds the item's page. setUpOperableItems reads the
 * filter and position that init leaves behind, so init should run first. Results are posted as
 * AssociateItemEvent, UpdatedCarouselEvent and FilterCarouselClickEvent on this view's own
 * EventManager, and editing permission gates filter clicks, paging and the item container.
 */
package com.alvafen.util;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvafen.R;
import com.alvafen.app.AviOnApplication;
import com.alvafen.app.PermissionsManager;
import com.alvafen.app.ble.BluetoothLeService;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.bus.AssociateItemEvent;
import com.alvafen.bus.FilterCarouselClickEvent;
import com.alvafen.bus.UpdateCredentialsEvent;
import com.alvafen.bus.UpdatedCarouselEvent;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.event.EventManager;
import com.alvafen.event.Subscriber;
import com.alvafen.util.carousel.DeviceCarouselPagerAdapter;
import com.alvafen.util.carousel.GroupCarouselPagerAdapter;
import com.alvafen.util.carousel.InfiniteCarousel;
import com.alvafen.util.carousel.SceneCarouselPagerAdapter;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;

@EViewGroup(R.layout.association_view)
/**
 * Custom view for association with a device, group or scene.
 * Contains all logic for display carousels according to active filter and current group/device/scene.
 */
public class AssociationComponent extends LinearLayout implements Subscriber {

	private static final String TAG = AssociationComponent.class.getSimpleName();

	// EventManager for sending events from this view.
	protected EventManager eventManager = new EventManager();

	/**
	 * Set to true by any permitted filter click and only read through isUserSelectedFilter;
	 * nothing in this class sets it back to false.
	 */
	private boolean userSelectedFilter = false;
	/**
	 * Cleared by init and findInitialPosition; this class never sets it to true, so only callers
	 * do that through setInitialPositionSet.
	 */
	private boolean initialPositionSet = false;
	/**
	 * Reset to false on every init; otherwise it changes only through its setter.
	 */
	private boolean associationChanged = false;
	/**
	 * A carousel page index, not a list index: findInitialPosition stores the list index plus the
	 * adapter's FIRST_PAGE offset, and updateCarouselPosition maps it back to a list index with %
	 * PAGES.
	 */
	private int initialPosition = DeviceCarouselPagerAdapter.FIRST_PAGE;
	/**
	 * Devices is the default filter, and it is also the one used when init gets an item whose tag
	 * is neither scene nor group.
	 */
	private ActiveFilter activeFilter = ActiveFilter.DEVICES;
	/**
	 * CONTROL while an item is associated; only under CONTROL do filter clicks reset
	 * initialPosition and updateCarouselPosition offer a first item when none is selected.
	 */
	private ControlStatus controlStatus = ControlStatus.NOT_CONTROL;

	@ViewById(R.id.associate_button)
	protected TextView associateButton;
	@ViewById(R.id.controlled_item)
	protected TextView controlledItem;
	@ViewById(R.id.associate_item_devices)
	protected InfiniteCarousel infiniteCarouselDevices;
	/**
	 * Null until a non-empty device list reaches createAdapters; it is replaced on each rebuild
	 * made with isEdit.
	 */
	private DeviceCarouselPagerAdapter carouselPagerAdapterDevices;
	@ViewById(R.id.associate_item_groups)
	protected InfiniteCarousel infiniteCarouselGroups;
	/**
	 * Null until a non-empty group list reaches createAdapters.
	 */
	private GroupCarouselPagerAdapter carouselPagerAdapterGroups;
	@ViewById(R.id.associate_item_scenes)
	protected InfiniteCarousel infiniteCarouselScenes;
	/**
	 * Null until a non-empty scene list reaches createAdapters.
	 */
	private SceneCarouselPagerAdapter carouselPagerAdapterScenes;
	@ViewById(R.id.devices_filter)
	protected Button devicesFilter;
	@ViewById(R.id.groups_filter)
	protected Button groupsFilter;
	@ViewById(R.id.scenes_filter)
	protected Button scenesFilter;
	@ViewById(R.id.operable_items_container)
	protected View operableItemsContainer;
	@ViewById(R.id.associate_no_items)
	protected TextView associateNoItems;
	@ViewById(R.id.select_text)
	protected TextView selectText;

	/**
	 * Set by init only when an item is passed; an init with null leaves any earlier item in place.
	 */
	private OperableItem controlledOperableItem;

	/**
	 * Kept for string resource lookups and for building the carousel adapters.
	 */
	private Context context;

	/**
	 * Injected in AssociationComponent_.init_, before the layout is inflated.
	 */
	@Bean
	protected PermissionsManager permissionsManager;

	public AssociationComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Registers this view as a Subscriber with its EventManager during construction, before
		// any event is posted.
		eventManager.register(this);
	}

	protected BluetoothLeService getBLEService() {
		// Looked up from the application singleton on each call instead of being cached.
		return AviOnApplication.getInstance().getBLEService();
	}

	/**
	 * <p>
	 * Initial setup of view.
	 * 
	 * @param operableItem
	 *            Operable item for controlling.
	 */
	public void init(FragmentManager fragmentManager, List<Device> devices, List<Group> groups, List<Scene> scenes,
			OperableItem operableItem) {
		// Passing false keeps any adapter already built, so a repeated init only creates the
		// adapters that are still missing for non-empty lists.
		createAdapters(fragmentManager, devices, groups, scenes, false);
		setInitialPositionSet(false);
		setAssociationChanged(false);

		// The type tag picks the filter, and findInitialPosition then searches only that filter's
		// list for the item.
		if (operableItem != null) {
			this.controlledOperableItem = operableItem;
			setControlStatus();
			if (Item.Tag.SCENE.equals(operableItem.getTypeTag())) {
				setScenesActiveFilter();
			} else if (Item.Tag.GROUP.equals(operableItem.getTypeTag())) {
				setGroupsActiveFilter();
			} else {
				setDevicesActiveFilter();
			}
			findInitialPosition(devices, groups, scenes, operableItem);

			// The event carries true and the item when one is associated, and false and null
			// otherwise.
			eventManager.post(new AssociateItemEvent(true, operableItem));
			getControlledItem().setText(operableItem.getName());
		} else {
			setNotControlStatus();

			// With no item, the device adapter's first page becomes the start position.
			setInitialPosition(DeviceCarouselPagerAdapter.FIRST_PAGE);

			eventManager.post(new AssociateItemEvent(false, null));
			getControlledItem().setText("");
		}

		// Permissions are applied last, once the adapters exist; in AssociationComponent_ this
		// call runs later on the main thread.
		checkPermissions();
	}

	/**
	 * Create the carousel adapters for non-empty lists, if not created yet or when isEdit is set.
	 */
	public void createAdapters(FragmentManager fragmentManager, List<Device> devices, List<Group> groups, List<Scene> scenes,
			boolean isEdit) {
		// Each block runs when its adapter is still null or isEdit forces a rebuild, and only for
		// a non-empty list; an empty list keeps whatever adapter was there before, possibly null.
		if (null == getCarouselPagerAdapterDevices() || isEdit) {
			if (!devices.isEmpty()) {
				// The old adapter is detached as a page listener before it is replaced, so the
				// carousel stops notifying it.
				infiniteCarouselDevices.removeOnPageChangeListener(getCarouselPagerAdapterDevices());
				carouselPagerAdapterDevices = new DeviceCarouselPagerAdapter<Device>(context, fragmentManager, devices);
				getCarouselPagerAdapterDevices().notifyDataSetChanged();
				// setAdapter also registers the adapter as the carousel's page listener.
				infiniteCarouselDevices.setAdapter(getCarouselPagerAdapterDevices());
			}
		}

		if (null == getCarouselPagerAdapterGroups() || isEdit) {
			if (!groups.isEmpty()) {
				infiniteCarouselGroups.removeOnPageChangeListener(getCarouselPagerAdapterGroups());
				carouselPagerAdapterGroups = new GroupCarouselPagerAdapter<Group>(context, fragmentManager, groups);
				getCarouselPagerAdapterGroups().notifyDataSetChanged();
				infiniteCarouselGroups.setAdapter(getCarouselPagerAdapterGroups());
				infiniteCarouselGroups.addOnPageChangeListener(getCarouselPagerAdapterGroups());
			}
		}

		if (null == getCarouselPagerAdapterScenes() || isEdit) {
			if (!scenes.isEmpty()) {
				infiniteCarouselScenes.removeOnPageChangeListener(getCarouselPagerAdapterScenes());
				carouselPagerAdapterScenes = new SceneCarouselPagerAdapter<Scene>(context, fragmentManager, scenes);
				getCarouselPagerAdapterScenes().notifyDataSetChanged();
				infiniteCarouselScenes.setAdapter(getCarouselPagerAdapterScenes());
				infiniteCarouselScenes.addOnPageChangeListener(getCarouselPagerAdapterScenes());
			}
		}
	}

	/**
	 * Update the carousel position and return the item selected for the active filter.
	 */
	public OperableItem updateCarouselPosition(boolean isEdit, OperableItem operableItem, List<Device> devices,
			List<Group> groups, List<Scene> scenes) {
		// Without edit rights (isEdit false) the method returns null and leaves every carousel
		// position unchanged.
		if (isEdit) {
			// When an item is associated but none is selected, the first element of the active
			// list is offered, e.g. devices.get(0) under DEVICES; if that list is empty the method
			// falls through and returns null.
			if (null == operableItem && ControlStatus.CONTROL == getControlStatus()) {
				if (ActiveFilter.DEVICES.equals(getActiveFilter()) && !devices.isEmpty()) {
					return devices.get(0);
				} else if (ActiveFilter.GROUPS.equals(getActiveFilter()) && !groups.isEmpty()) {
					return groups.get(0);
				} else if (ActiveFilter.SCENES.equals(getActiveFilter()) && !scenes.isEmpty()) {
					return scenes.get(0);
				}
			}
			// With a selected item, the active carousel jumps to initialPosition, and the returned
			// element is the list entry at initialPosition % PAGES for that filter's adapter.
			if (operableItem != null) {
				if (ActiveFilter.DEVICES.equals(getActiveFilter()) && !devices.isEmpty()) {
					getInfiniteCarouselDevices().setCurrentItem(getInitialPosition());
					return devices.get(getInitialPosition() % DeviceCarouselPagerAdapter.PAGES);
				} else if (ActiveFilter.GROUPS.equals(getActiveFilter()) && !groups.isEmpty()) {
					getInfiniteCarouselGroups().setCurrentItem(getInitialPosition());
					return groups.get(getInitialPosition() % GroupCarouselPagerAdapter.PAGES);
				} else if (ActiveFilter.SCENES.equals(getActiveFilter()) && !scenes.isEmpty()) {
					getInfiniteCarouselScenes().setCurrentItem(getInitialPosition());
					return scenes.get(getInitialPosition() % SceneCarouselPagerAdapter.PAGES);
				}
			}
		}
		return null;
	}

	/**
	 * Shows the scenes filter button, restyles the groups button and replaces the prompt text;
	 * activeFilter itself is not changed.
	 */
	public void setSceneFilterActive() {
		scenesFilter.setVisibility(View.VISIBLE);

		groupsFilter.setBackgroundResource(R.drawable.bg_selector_on_off_rect);

		selectText.setText("Select the Device, Group or Scene that\nwill control this feature");
	}

	/**
	 * Get position of passed item
	 */
	private void findInitialPosition(List<Device> devices, List<Group> groups, List<Scene> scenes,
			OperableItem operableItem) {
		// Matches by AviId within the active filter's list only, and the first match wins. For
		// example, a group found at index 2 gives initialPosition = 2 +
		// GroupCarouselPagerAdapter.FIRST_PAGE. If there is no match, initialPosition keeps its
		// previous value.
		if (ActiveFilter.DEVICES.equals(getActiveFilter())) {
			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).getAviId() == operableItem.getAviId()) {
					setInitialPosition(i + DeviceCarouselPagerAdapter.FIRST_PAGE);
					setDevicesActiveFilter();
					break;
				}
			}
		} else if (ActiveFilter.GROUPS.equals(getActiveFilter())) {
			for (int i = 0; i < groups.size(); i++) {
				if (groups.get(i).getAviId() == operableItem.getAviId()) {
					setInitialPosition(i + GroupCarouselPagerAdapter.FIRST_PAGE);
					setGroupsActiveFilter();
					break;
				}
			}
		} else {
			for (int i = 0; i < scenes.size(); i++) {
				if (scenes.get(i).getAviId() == operableItem.getAviId()) {
					setInitialPosition(i + SceneCarouselPagerAdapter.FIRST_PAGE);
					setScenesActiveFilter();
					break;
				}
			}
		}
		// Cleared whether or not a match was found.
		setInitialPositionSet(false);
	}

	/**
	 * Show carousels containing items for controlling, or a message when there are no devices.
	 */
	public void setUpOperableItems(List<Device> devices, List<Group> groups, List<Scene> scenes, String associationFor,
			OperableItem selectedOperableItem) {
		// With no devices the whole picker is replaced by the message, even if groups or scenes
		// exist; associationFor fills both placeholders of the string.
		if (devices.isEmpty()) {
			getAssociateNoItems().setText(
					Html.fromHtml(context.getString(R.string.no_device_to_associate, associationFor, associationFor)));
			getAssociateNoItems().setVisibility(View.VISIBLE);
			getOperableItemsContainer().setVisibility(View.GONE);
		} else {
			getAssociateNoItems().setVisibility(View.GONE);
			getOperableItemsContainer().setVisibility(View.VISIBLE);

			// All carousels are hidden and all filters deselected first, so that below only the
			// active filter's carousel and button are turned back on.
			getInfiniteCarouselDevices().setVisibility(View.GONE);
			getInfiniteCarouselGroups().setVisibility(View.GONE);
			getInfiniteCarouselScenes().setVisibility(View.GONE);

			getDevicesFilter().setSelected(false);
			getGroupsFilter().setSelected(false);
			getScenesFilter().setSelected(false);

			// The device branch needs no empty check, because this else only runs when devices is
			// non-empty.
			if (ActiveFilter.DEVICES.equals(getActiveFilter())) {
				getInfiniteCarouselDevices().setVisibility(View.VISIBLE);
				// The event carries the result of updateCarouselPosition, which is null whenever
				// editing is unavailable, because that permission is passed as isEdit.
				eventManager.post(new UpdatedCarouselEvent(updateCarouselPosition(
						permissionsManager.isControllerEditingAvailable(), selectedOperableItem, devices, groups,
						scenes)));
				getDevicesFilter().setSelected(true);
				getInfiniteCarouselDevices().setPagingEnabled(permissionsManager.isControllerEditingAvailable());
			} else if (ActiveFilter.GROUPS.equals(getActiveFilter())) {
				// An empty group list leaves the carousel INVISIBLE rather than GONE, so it keeps
				// its space in the layout, and no UpdatedCarouselEvent is posted.
				if (!groups.isEmpty()) {
					getInfiniteCarouselGroups().setVisibility(View.VISIBLE);
					eventManager.post(new UpdatedCarouselEvent(updateCarouselPosition(
							permissionsManager.isControllerEditingAvailable(), selectedOperableItem, devices, groups,
							scenes)));
				} else {
					getInfiniteCarouselGroups().setVisibility(View.INVISIBLE);
				}
				getGroupsFilter().setSelected(true);
				getInfiniteCarouselGroups().setPagingEnabled(permissionsManager.isControllerEditingAvailable());
			} else {
				// Scenes follow the same empty-list rule as groups.
				if (!scenes.isEmpty()) {
					getInfiniteCarouselScenes().setVisibility(View.VISIBLE);
					eventManager.post(new UpdatedCarouselEvent(updateCarouselPosition(
							permissionsManager.isControllerEditingAvailable(), selectedOperableItem, devices, groups,
							scenes)));
				} else {
					getInfiniteCarouselScenes().setVisibility(View.INVISIBLE);
				}
				getScenesFilter().setSelected(true);
				getInfiniteCarouselScenes().setPagingEnabled(permissionsManager.isControllerEditingAvailable());
			}
		}
	}

	/**
	 * Change text of the associate button to 'Controls' and show controlled item text.
	 */
	public void showControlsButton(String itemControlledName) {
		getAssociateButton().setText(R.string.controls);
		getControlledItem().setText(itemControlledName);
		getControlledItem().setVisibility(View.VISIBLE);
	}

	/**
	 * Show text on associate button depending on the filter: Associate for device_name,...for group,... for scene.
	 */
	public void showAssociateText(String associate) {
		// The device wording is set first and then overwritten for the groups or scenes filter, so
		// the device string acts as the fallback.
		getAssociateButton().setText(context.getString(R.string.not_associated_device, associate));

		if (ActiveFilter.GROUPS.equals(activeFilter)) {
			getAssociateButton().setText(context.getString(R.string.not_associated_group, associate));
		} else if (ActiveFilter.SCENES.equals(activeFilter)) {
			getAssociateButton().setText(context.getString(R.string.not_associated_scene, associate));
		}

		// The controlled item label is cleared and removed from layout, since nothing is
		// associated.
		getControlledItem().setText("");
		getControlledItem().setVisibility(View.GONE);
	}

	@Click(R.id.devices_filter)
	public void devicesFilter() {
		// A filter click does nothing without editing permission. When an item is associated,
		// filterAction moves initialPosition to the new filter's first page, and the click is then
		// reported with the matching tag.
		if (permissionsManager.isControllerEditingAvailable()) {
			setDevicesActiveFilter();
			if (ControlStatus.CONTROL.equals(controlStatus)) {
				filterAction();
			}

			setUserSelectedFilter(true);
			eventManager.post(new FilterCarouselClickEvent(Item.Tag.DEVICE));
		}
	}

	@Click(R.id.groups_filter)
	public void groupsFilter() {
		// Same flow as devicesFilter, for groups.
		if (permissionsManager.isControllerEditingAvailable()) {
			setGroupsActiveFilter();
			if (ControlStatus.CONTROL.equals(controlStatus)) {
				filterAction();
			}

			setUserSelectedFilter(true);
			eventManager.post(new FilterCarouselClickEvent(Item.Tag.GROUP));
		}
	}

	@Click(R.id.scenes_filter)
	public void scenesFilter() {
		// Same flow as devicesFilter, for scenes.
		if (permissionsManager.isControllerEditingAvailable()) {
			setScenesActiveFilter();
			if (ControlStatus.CONTROL.equals(controlStatus)) {
				filterAction();
			}

			setUserSelectedFilter(true);
			eventManager.post(new FilterCarouselClickEvent(Item.Tag.SCENE));
		}
	}

	private void filterAction() {
		// Reached only under CONTROL, so this keeps that status; each branch uses the first page
		// of the adapter behind the newly chosen filter.
		setControlStatus();

		if (ActiveFilter.DEVICES.equals(getActiveFilter())) {
			setInitialPosition(DeviceCarouselPagerAdapter.FIRST_PAGE);
		} else if (ActiveFilter.GROUPS.equals(getActiveFilter())) {
			setInitialPosition(GroupCarouselPagerAdapter.FIRST_PAGE);
		} else {
			setInitialPosition(SceneCarouselPagerAdapter.FIRST_PAGE);
		}
	}

	public TextView getAssociateButton() {
		return associateButton;
	}

	public TextView getControlledItem() {
		return controlledItem;
	}

	public InfiniteCarousel getInfiniteCarouselDevices() {
		return infiniteCarouselDevices;
	}

	public InfiniteCarousel getInfiniteCarouselGroups() {
		return infiniteCarouselGroups;
	}

	public InfiniteCarousel getInfiniteCarouselScenes() {
		return infiniteCarouselScenes;
	}

	public Button getDevicesFilter() {
		return devicesFilter;
	}

	public Button getGroupsFilter() {
		return groupsFilter;
	}

	public Button getScenesFilter() {
		return scenesFilter;
	}

	public View getOperableItemsContainer() {
		return operableItemsContainer;
	}

	public TextView getAssociateNoItems() {
		return associateNoItems;
	}

	public DeviceCarouselPagerAdapter getCarouselPagerAdapterDevices() {
		return carouselPagerAdapterDevices;
	}

	public GroupCarouselPagerAdapter getCarouselPagerAdapterGroups() {
		return carouselPagerAdapterGroups;
	}

	public SceneCarouselPagerAdapter getCarouselPagerAdapterScenes() {
		return carouselPagerAdapterScenes;
	}

	public ActiveFilter getActiveFilter() {
		return activeFilter;
	}

	public void setActiveFilter(ActiveFilter activeFilter) {
		this.activeFilter = activeFilter;
	}

	/**
	 * These setters only change the field; the visible carousel follows on the next
	 * setUpOperableItems call, which reads activeFilter.
	 */
	public void setDevicesActiveFilter() {
		this.activeFilter = ActiveFilter.DEVICES;
	}

	public void setGroupsActiveFilter() {
		this.activeFilter = ActiveFilter.GROUPS;
	}

	public void setScenesActiveFilter() {
		this.activeFilter = ActiveFilter.SCENES;
	}

	public ControlStatus getControlStatus() {
		return controlStatus;
	}

	public void setControlStatus(ControlStatus controlStatus) {
		this.controlStatus = controlStatus;
	}

	/**
	 * The no-argument overload marks the item as controlled, and setNotControlStatus does the
	 * reverse.
	 */
	public void setControlStatus() {
		this.controlStatus = ControlStatus.CONTROL;
	}

	public void setNotControlStatus() {
		this.controlStatus = ControlStatus.NOT_CONTROL;
	}

	public int getInitialPosition() {
		return initialPosition;
	}

	public void setInitialPosition(int initialPosition) {
		this.initialPosition = initialPosition;
	}

	public boolean isUserSelectedFilter() {
		return userSelectedFilter;
	}

	public void setUserSelectedFilter(boolean userSelectedFilter) {
		this.userSelectedFilter = userSelectedFilter;
	}

	public boolean isInitialPositionSet() {
		return initialPositionSet;
	}

	public void setInitialPositionSet(boolean initialPositionSet) {
		this.initialPositionSet = initialPositionSet;
	}

	public boolean isAssociationChanged() {
		return associationChanged;
	}

	public void setAssociationChanged(boolean associationChanged) {
		this.associationChanged = associationChanged;
	}

	public OperableItem getControlledOperableItem() {
		return controlledOperableItem;
	}

	@UiThread
	protected void checkPermissions() {
		// Reads the permission once and applies it to the container's enabled state and to paging
		// on all three carousels, so swiping is blocked when editing is not allowed.
		boolean isEditAvailable = permissionsManager.isControllerEditingAvailable();
		ViewUtils.enableDisableView(getOperableItemsContainer(), isEditAvailable);
		getInfiniteCarouselDevices().setPagingEnabled(isEditAvailable);
		getInfiniteCarouselGroups().setPagingEnabled(isEditAvailable);
		getInfiniteCarouselScenes().setPagingEnabled(isEditAvailable);
	}

	/**
	 * Runs checkPermissions again when credentials change, so paging and the enabled state follow
	 * the updated rights.
	 */
	public void onEvent(UpdateCredentialsEvent event) {
		AviOnLogger.i(TAG, "UpdateCredentialsEvent received, checkPermissions()...");
		checkPermissions();
	}

	/**
	 * Selects which of the three carousels and filter buttons is active.
	 */
	public static enum ActiveFilter {
		DEVICES, GROUPS, SCENES
	}

	public static enum ControlStatus {
		CONTROL, NOT_CONTROL;
	}
}
