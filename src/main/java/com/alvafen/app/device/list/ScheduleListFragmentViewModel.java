/*
 * Backs a schedule list for one operable item: it shows the location's schedules sorted by name,
 * records which ones the user checks or unchecks, and on save pushes additions and removals to the
 * devices before changing the in-memory model. updateSchedule fills addedSchedules and
 * overwriteSchedules. willOverrideSchedules, called before saving, rebuilds itemsToUpdate.
 * saveChanges sends one association update per item in itemsToUpdate, then one for the item
 * itself. Only when that last reply arrives does schedulesBLECallback change the domain objects
 * and notify the view, and cleanChanges resets all pending state.
 */
package com.alvafen.app.device.list;

import com.alvafen.app.AviOnApplication;
import com.alvafen.app.ble.response.AcknowledgeMessageResponse;
import com.alvafen.app.ble.response.MessageResponseCallback;
import com.alvafen.app.ble.response.MessageResponseCode;
import com.alvafen.app.common.OperableItemViewModel;
import com.alvafen.app.device.schedule.ScheduleAndScenesHelper;
import com.alvafen.app.logger.AviOnLogger;
import com.alvafen.domain.Device;
import com.alvafen.domain.Group;
import com.alvafen.domain.Item;
import com.alvafen.domain.Location;
import com.alvafen.domain.OperableItem;
import com.alvafen.domain.Scene;
import com.alvafen.domain.SceneMember;
import com.alvafen.domain.schedule.Schedule;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;

@EBean
public class ScheduleListFragmentViewModel extends OperableItemViewModel<OperableItem, ScheduleListViewModelContext> {

	private static String TAG = ScheduleListFragmentViewModel.class.getSimpleName();

	@Bean
	protected ScheduleAndScenesHelper scheduleAndScenesHelper;

	/**
	 * When true, schedules are read from a copy of the current location rather than from the
	 * session's live location.
	 */
	private boolean inSelectionMode = false;
	/**
	 * Concurrent sets, since updateSchedule changes them on a background thread while other
	 * methods iterate them. overwriteSchedules ends up holding every schedule the user touched,
	 * checked or not, and addedSchedules those still checked.
	 */
	private Set<Schedule> addedSchedules = Sets.newConcurrentHashSet();
	private Set<Schedule> deletedSchedules = Sets.newConcurrentHashSet();
	private Set<Schedule> overwriteSchedules = Sets.newConcurrentHashSet();
	/**
	 * Other items that must lose the added schedules before the item gets them; only the scene
	 * branch of willOverrideSchedules adds to it.
	 */
	private List<OperableItem> itemsToUpdate = new ArrayList<OperableItem>();

	public void initialize(ScheduleListViewModelContext context) {
		this.view = context;
	}

	public void setInSelectionMode(boolean selectionMode) {
		this.inSelectionMode = selectionMode;
	}

	public List<Schedule> getCurrentSchedules() {
		// An empty list when no item is bound, so callers can iterate without a null check.
		return item != null ? ((OperableItem) item).getSchedules() : Lists.<Schedule> newArrayList();
	}

	public List<OperableItem> getItemsToUpdate() {
		return itemsToUpdate;
	}

	public List<Schedule> getSchedules() {
		Location location;
		if (inSelectionMode)
			location = getCurrentLocationCopy();
		else
			location = session.getCurrentLocation();
		List<Schedule> schedules = Lists.newArrayList();
		// With no location the result is an empty list; otherwise the location's list is sorted in
		// place by name, ignoring case.
		if (location != null) {
			schedules = location.getSchedules();
			Collections.sort(schedules, new Comparator<Schedule>() {

				@Override
				public int compare(Schedule s1, Schedule s2) {
					return s1.getName().compareToIgnoreCase(s2.getName());
				}
			});
		}
		return schedules;
	}

	public int getRemainingSchedules(boolean forDevice) {
		// Slots left: with forDevice, the location's limit for this item minus the item's
		// schedules, e.g. 8 - 3 = 5; otherwise the location-wide limit minus all schedules from
		// getSchedules().
		if (forDevice)
			return session.getCurrentLocation().getMaxSchedules(getItem()) - ((OperableItem) getItem()).getSchedules().size();
		else
			return session.getCurrentLocation().getMaxSchedules() - getSchedules().size();
	}

	@Background
	protected void updateSchedule(Schedule schedule, boolean isChecked) {
		AviOnLogger.d(TAG, "updateSchedule on Background");
		// Unchecking only drops the schedule from addedSchedules; it stays in overwriteSchedules,
		// so addDeleteSchedules later treats it as deleted.
		if (isChecked)
			addedSchedules.add(schedule);
		else
			addedSchedules.remove(schedule);
		overwriteSchedules.add(schedule);
		AviOnLogger.d(TAG, "schedulesBLECallback, added: " + addedSchedules.size() + " overwrite: " + overwriteSchedules.size());
		view.refresh();
	}

	@Override
	public void cleanChanges() {
		// Fresh sets instead of clear(): deletedSchedules may hold the unmodifiable view from
		// Sets.difference, on which clear() throws.
		this.addedSchedules = Sets.newConcurrentHashSet();
		this.deletedSchedules = Sets.newConcurrentHashSet();
		this.overwriteSchedules = Sets.newConcurrentHashSet();
		this.itemsToUpdate = new ArrayList<OperableItem>();
		super.cleanChanges();
	}

	@Override
	public void saveChanges() {
		// Tells the view that saving has started; completion is reported from schedulesBLECallback
		// once the device reply arrives.
		view.onSchedulesUpdate();
		addDeleteSchedules(new MessageResponseCallback<AcknowledgeMessageResponse>() {

			@Override
			public void onMessageEnd(AcknowledgeMessageResponse ignored, MessageResponseCode statusCode) {
				schedulesBLECallback();
			}

		});
	}

	/**
	 * Runs after the last device acknowledgement, whatever its status code, and mirrors the sent
	 * changes in the domain model before persisting and telling the view.
	 */
	private void schedulesBLECallback() {
		AviOnLogger.d(TAG, "schedulesBLECallback, added: " + addedSchedules.size() + " deleted: " + deletedSchedules.size());
		for (Schedule schedule : addedSchedules) {
			schedule.on();
			AviOnLogger.d(TAG, "add schedule: " + schedule.getName() + " to: " + item.getName());
			schedule.addOperableItem(item);

			if (itemsToUpdate != null) {
				for (OperableItem operableItem : itemsToUpdate) {
					// Takes each added schedule off the other items that held it, matching the
					// removal already sent to those devices.
					if (operableItem.getSchedules().contains(schedule)) {
						operableItem.getSchedules().remove(schedule);
						schedule.removeOperableItem(operableItem);
					}
				}
			}
		}
		for (Schedule schedule : deletedSchedules) {
			AviOnLogger.d(TAG, "remove schedule: " + schedule.getName() + " from: " + item.getName());
			schedule.removeOperableItem(item);
		}

		// The base save runs only after the schedule links are updated; the item's associations
		// then go to the changes service.
		super.saveChanges();
		AviOnApplication.getInstance().getChangesService().associateSchedules(item);
		view.onSchedulesUpdateCompleted();
	}

	private void addDeleteSchedules(MessageResponseCallback<AcknowledgeMessageResponse> callback) {
		// Deleted means touched but not checked at save time, e.g. overwrite {A, B} and added {A}
		// give deleted {B}. Guava returns this as a live view of both sets.
		deletedSchedules = Sets.difference(overwriteSchedules, addedSchedules);
		if (itemsToUpdate != null && itemsToUpdate.size() > 0) {
			processAddRemoveSchedule(itemsToUpdate.iterator(), callback);
		} else {
			// With no other items to clear, one update goes straight to the item; the flag is true
			// for anything but a device, and a scene passes its own id, others 0.
			scheduleAndScenesHelper.configureSunriseSunset(item);
			scheduleAndScenesHelper.updateSchedulesAssociation(addedSchedules, deletedSchedules, item, item.getLocator(), !Item.Tag.DEVICE.equals(item.getTypeTag()),
					isScene() ? getAviId() : 0, false, callback);
		}
	}

	/**
	 * Recurses from each reply callback, so updates go out one at a time in list order. Each other
	 * item gets addedSchedules as removals and nothing to add.
	 */
	private void processAddRemoveSchedule(final Iterator<OperableItem> itemsToUpdateIterator, final MessageResponseCallback<AcknowledgeMessageResponse> callback) {
		if (itemsToUpdateIterator.hasNext()) {
			final OperableItem operableItem = itemsToUpdateIterator.next();
			scheduleAndScenesHelper.configureSunriseSunset(item);
			scheduleAndScenesHelper.updateSchedulesAssociation(Sets.<Schedule> newHashSet(), addedSchedules, operableItem, operableItem.getLocator(), true, 0, false,
					new MessageResponseCallback<AcknowledgeMessageResponse>() {

				@Override
				public void onMessageEnd(AcknowledgeMessageResponse message, MessageResponseCode statusCode) {
					processAddRemoveSchedule(itemsToUpdateIterator, callback);
				}
			});
		} else {
			// After the last other item, the item itself gets the same update as the direct path
			// in addDeleteSchedules, and the caller's callback ends the chain.
			scheduleAndScenesHelper.updateSchedulesAssociation(addedSchedules, deletedSchedules, item, item.getLocator(), !Item.Tag.DEVICE.equals(item.getTypeTag()),
					isScene() ? getAviId() : 0, false, callback);
		}
	}

	public boolean hasSchedules() {
		return addedSchedules.size() > 0;
	}

	public boolean willOverrideSchedules() {
		// Checks each touched schedule for a clash with related items and rebuilds itemsToUpdate
		// as a side effect, so it must run before saveChanges when the item is a scene.
		Set<Schedule> overwriteSchedules = Sets.newHashSet(this.overwriteSchedules);
		itemsToUpdate = Lists.newArrayList();
		boolean overrides = false;
		for (Schedule schedule : overwriteSchedules) {
			// For a device, clashes are checked only when the device uses version-2 schedules: the
			// schedule on one of its groups, a scene of those groups or its own scenes returns
			// true at once.
			if (item.getTypeTag().equals(Item.Tag.DEVICE)) {
				Device device = (Device) session.getCurrentLocation().getOperableItem(item.getAviId());
				if (device.usesSchedulesV2()) {
					for (Group group : device.getGroups()) {
						if (group.getSchedules().contains(schedule)) {
							return true;
						} else {
							for (Scene scene : group.getScenes())
								if (scene.getSchedules().contains(schedule))
									return true;
						}
					}
					for (Scene scene : device.getScenes())
						if (scene.getSchedules().contains(schedule))
							return true;
				}
			} else if (item.getTypeTag().equals(Item.Tag.GROUP)) {
				// For a group, a clash is the schedule on one of its scenes, on a member device
				// using version-2 schedules, or on any group of a member device; devices are
				// reread from the current location.
				Group group = (Group) item;
				for (Scene scene : group.getScenes()) {
					if (scene.getSchedules().contains(schedule)) {
						return true;
					}
				}
				for (Device device : group.getDevices()) {
					device = (Device) session.getCurrentLocation().getOperableItem(device.getAviId());
					if (device.usesSchedulesV2() && device.getSchedules().contains(schedule))
						return true;
					if (device.getGroups() != null && device.getGroups().size() > 0) {
						for (Group deviceGroup : device.getGroups()) {
							if (deviceGroup.getSchedules().contains(schedule)) {
								return true;
							}
						}
					}
				}
			} else if (item.getTypeTag().equals(Item.Tag.SCENE)) {

				// For a scene, clashes are only flagged and the loops go on, because every member
				// already holding the schedule must be collected into itemsToUpdate.
				Scene scene = (Scene) item;
				for (OperableItem operable : scene.getMembersItem()) {
					for (Scene scene2 : session.getCurrentLocation().getScenes()) {
						// Another scene holding the schedule clashes when it shares this member.
						if (scene2.getSchedules() != null && !scene2.equals(scene)) {
							if (scene2.getSchedules().contains(schedule)) {
								for (SceneMember member : scene2.getMembers()) {
									if (member.getOperableItem().equals(operable)) {
										overrides = true;
									}
								}
							}

						}
					}
					// A member holding the schedule directly is enough on its own, since the final
					// return is true whenever itemsToUpdate is not empty.
					if (operable.getSchedules().contains(schedule))
						itemsToUpdate.add(operable);

					if (operable.getTypeTag().equals(Item.Tag.DEVICE)) {
						Device device = ((Device) operable);
						if (device.getGroups() != null && device.getGroups().size() > 0) {
							for (Group deviceGroup : device.getGroups()) {
								if (deviceGroup.getSchedules().contains(schedule)) {
									overrides = true;
								}
							}
						}
					} else if (operable.getTypeTag().equals(Item.Tag.GROUP)) {

						Group group = ((Group) operable);
						for (Device device : group.getDevices()) {
							Device d = ((Device) session.getCurrentLocation().getOperableItem(device.getAviId()));
							if (d.usesSchedulesV2() && d.getSchedules().contains(schedule))
								overrides = true;
						}

					}
				}

			}
		}
		return overrides || itemsToUpdate.size() > 0;
	}

	@Background
	public void scheduleRepair() {
		// Runs on a background thread; the view hears back only through
		// onSchedulesRepairCompleted.
		scheduleAndScenesHelper.migrateAllSchedules(new MessageResponseCallback<AcknowledgeMessageResponse>() {

			@Override
			public void onMessageEnd(AcknowledgeMessageResponse message, MessageResponseCode statusCode) {
				view.onSchedulesRepairCompleted();
			}

		});
	}

	public boolean hasAssignedSchedules() {

		// True as soon as any schedule of the current location is linked to at least one item.
		for (Schedule schedule : session.getCurrentLocation().getSchedules()) {
			if (schedule.getOperableItems() != null && !schedule.getOperableItems().isEmpty())
				return true;
		}
		return false;
	}
}
